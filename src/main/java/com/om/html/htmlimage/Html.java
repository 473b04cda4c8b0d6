/*
 * Pairs a shared one-thread executor constant with a method for submitting Runnable work.
 */
package com.om.html.htmlimage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public interface Html {
	public ExecutorService service = Executors.newFixedThreadPool(1);
	
	public void addService(Runnable runnable);
	
}
