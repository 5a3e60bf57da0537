// 호스트 프레임워크의 AbstractActivity(웹 화면) 대역(stand-in).
package m.client.android.library.core.view;

import android.app.Activity;

public abstract class AbstractActivity extends Activity {
}
