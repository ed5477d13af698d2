package app.engine;

import neat.pool.ThreadedTask;

class Ticker implements Runnable {
	
	private final AppletHost owner;
	
	@Override
	public void run() {
		// idles forever, waking once per second
		while (true) {
			ThreadedTask.sleepQuietly(1000L);
			Thread.yield();
		}
	}
	
	Ticker(AppletHost host) {
		owner=host;
	}

}
