// 호스트 프레임워크의 IOUtils 대역(stand-in): 플러그인이 쓰는 멤버만 둡니다.
package m.client.android.library.core.utils;

import android.content.Context;

import java.io.File;

public class IOUtils {

	/** 앱 문서 경로를 앱의 files 폴더 아래 실제 경로로 바꿉니다. */
	public static String getRealPath(Context context, String path) {
		return new File(context.getFilesDir(), path).getPath();
	}
}
