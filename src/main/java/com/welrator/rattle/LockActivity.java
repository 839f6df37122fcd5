package com.welrator.rattle;

/**
 * The home screen while the home-button child lock is on: Home opens it, and as the splash screen
 * it brings the rattle screen back.
 */
public class LockActivity extends SplashActivity {
}
