package com.mellevik.dushusheng.host;

import com.mellevik.dushusheng.standin.BookServer;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the book-service stand-in once, in the plain surefire JVM, before any Robolectric sandbox
 * puts Conscrypt first.
 */
public class StandInListener extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        BookServer.start();
    }
}
