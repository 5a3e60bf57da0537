// 호스트 프레임워크의 Logger 대역(stand-in): android.util.Log 로 남깁니다.
package m.client.android.library.core.utils;

import android.util.Log;

public class Logger {

	static final String TAG = "Logger";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}
}
