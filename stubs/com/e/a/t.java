package com.e.a;

/** Stand-in for the OneDrive sign-in listener. */
public interface t {

    void a(ac status, v session, Object userState);

    void a(s error, Object userState);
}
