package com.lb.ltdrawer;

import static org.junit.jupiter.api.Assertions.*;

import com.lb.FX;
import com.lb.StandIn;

import org.junit.jupiter.api.Test;

class PSControllerTest {

	@Test
	void connectsWithThePasswordOnlyAndSeesTheServerGo() throws Exception {
		FX.start();
		PSController ps = new PSController();
		try (StandIn server = new StandIn("stubs/PhotoshopStandIn.java", "secret")) {
			// With a wrong password the server answers with a non-zero status and closes the
			// connection, so no connection may remain.
			ps.connect("127.0.0.1", "wrong");
			assertFalse(FX.call(ps::isConnected));

			ps.connect("127.0.0.1", "secret");
			assertTrue(FX.call(ps::isConnected));
			FX.run(ps::disconnect);
			assertFalse(FX.call(ps::isConnected));

			ps.connect("127.0.0.1", "secret");
			assertTrue(FX.call(ps::isConnected));
		}
		// The server going away is seen only some time later, hence the wait of up to 5000 ms;
		// after that nothing listens, so connecting must fail.
		assertTrue(FX.waitFor(5000, ()->!ps.isConnected()), "the server went away");
		ps.connect("127.0.0.1", "secret");
		assertFalse(FX.call(ps::isConnected));
	}
}
