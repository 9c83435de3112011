package com.cyratia.share.system;

/**
 * A worker thread: callers subclass it with run() and start() it.
 */
public class MyThread extends Thread {
}
