/*
 * Hot-start splash screen that reuses CSJSplashActivity's behavior unchanged.
 */
package cn.selmeza.ads;

public class CSJHotSplashActivity extends CSJSplashActivity {
}
