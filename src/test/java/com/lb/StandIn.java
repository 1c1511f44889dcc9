package com.lb;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A stand-in from stubs/ run as its own process, with the lines it prints. */
public class StandIn implements AutoCloseable {

	private Process process;
	private BlockingQueue<String> lines = new LinkedBlockingQueue<>();

	public StandIn(String... args) throws Exception {
		// Runs the same java launcher as the tests, or java on the PATH when it is unknown.
		List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java")));
		command.addAll(List.of(args));
		// Error output is merged, so it shows up among the lines too.
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Read on its own thread, so the process never blocks on a full pipe and nextLine can wait
		// with a timeout.
		Thread reader = new Thread(()->new BufferedReader(new InputStreamReader(process.getInputStream())).lines().forEach(lines::add));
		reader.setDaemon(true);
		reader.start();
		// Waits up to 20 s for the first line, the sign the process is ready, and drops it; none
		// coming does not fail the constructor.
		nextLine(20);
	}

	/** The next line printed, or null when none comes within the seconds given. */
	public String nextLine(int seconds) throws InterruptedException {
		return lines.poll(seconds, TimeUnit.SECONDS);
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		// Waits, so the process has ended before close returns.
		process.waitFor();
	}
}
