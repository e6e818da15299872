/*
 * Runs a callback on a background thread every 1500 ms until stop is called. start creates a new
 * Thread when the previous one has ended, because a Java thread cannot be started twice.
 */
package cn.com.brivitra.tools;

public class ThreadTest implements Runnable{
	private volatile boolean running = true;
	private Thread thread;
	private RunnableCallback callback;
	
	public interface RunnableCallback{
		void callback();
	}
	
	public ThreadTest(){
		thread = new Thread(this);
	}
	
	@Override
	public void run() {
		// The callback is read once, when the thread starts; if it is null, run returns at once,
		// and setting it later has no effect until the next start.
		if(null != callback){
			try {
				while(running){
					callback.callback();
					// An interrupt during the sleep ends the loop for good; running stays true, so
					// the next start must spawn a new thread.
					Thread.sleep(1500);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setCallback(RunnableCallback callback){
		this.callback = callback;
	}
	
	public void stop(){
		running = false;
	}
	
	/**
	 * If the thread is still alive, for example sleeping just after stop, only running is set back
	 * to true, and the existing loop carries on without a second thread.
	 */
	public void start(){
		Thread.State state = thread.getState();
		running = true;
		switch ( state ) {
			case NEW:
				thread.start();
				break;
			case TERMINATED:
				thread = new Thread(this);
				thread.start();
				break;
		}
	}
}
