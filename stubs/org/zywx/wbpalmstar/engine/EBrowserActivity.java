/*
 * Stand-in for the app engine's browser, where the user logs in (the engine is a whole host
 * program, not rebuilt here): a plain activity.
 */
package org.zywx.wbpalmstar.engine;

import android.app.Activity;

public class EBrowserActivity extends Activity {
}
