// 호스트 프레임워크의 PluginInterface 대역(stand-in): 플러그인이 쓰는 멤버만 둡니다.
package m.client.android.library.core.control;

import android.webkit.WebView;

import m.client.android.library.core.view.AbstractActivity;

public abstract class PluginInterface {

	protected AbstractActivity callerObject;
	protected WebView webView;

	public PluginInterface(AbstractActivity callerObject, WebView webView) {
		this.callerObject = callerObject;
		this.webView = webView;
	}
}
