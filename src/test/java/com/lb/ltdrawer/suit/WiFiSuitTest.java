package com.lb.ltdrawer.suit;

import static org.junit.jupiter.api.Assertions.*;

import com.lb.StandIn;
import com.lb.suit.LEDFrameMetrics;

import java.io.IOException;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

/** The suit protocol's error paths, against the stand-in; its beacons go where nothing listens. */
class WiFiSuitTest {

	@Test
	void nakBusyAndAFailedCheckAreTold() throws Exception {
		try (StandIn standIn = new StandIn("stubs/WiFiSuitStandIn.java", "127.0.0.4", "Test", "-60", "127.0.0.9")) {
			WiFiSuit suit = new WiFiSuit(InetAddress.getByName("127.0.0.4"));
			LEDFrameMetrics metrics = (LEDFrameMetrics) suit.getMetrics().get(0);
			// 16 x 22 pixels on 8 channels gives 2816.
			assertEquals(16 * 22 * 8, metrics.getFrameWidth() * metrics.getFrameHeight() * metrics.getChannelWidth());

			// no track stored
			assertFalse(suit.checkTrack());
			assertThrows(WiFiSuit.NakException.class, suit::play);

			// Command 1, id 0 returns the name, four bytes for Test, so a check that wants length
			// zero fails with an IOException that is neither NAK nor BUSY.
			IOException failed = assertThrows(IOException.class,
					()->suit.send(new WiFiSuit.RequestBlock(1, 0, null), 3, r->r.getLen() == 0));
			assertFalse(failed instanceof WiFiSuit.NakException || failed instanceof WiFiSuit.BusyException);

			// an open upload keeps the suit busy
			suit.send(new WiFiSuit.RequestBlock(6, 1, null), r->true);
			assertThrows(WiFiSuit.BusyException.class, suit::readName);
		}
	}
}
