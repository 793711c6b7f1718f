/*
 * Forwards the open, message, close and error events of a WebSocketClient connection to the
 * WebActivity given by setWebActivity, after printing each to standard output or as a stack trace.
 * Until an activity is set, events are only printed.
 */
package jp.co.seltazo.html5app;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

public class MyWebSocketClient extends WebSocketClient {

    private WebActivity _webActivity;
	public MyWebSocketClient( URI serverURI , Draft draft ) {
		super( serverURI, draft );
	}

	public MyWebSocketClient( URI serverURI ) {
		super( serverURI );
	}
	
	public void setWebActivity(WebActivity webActivity){
		_webActivity = webActivity;
	}

	@Override
	public void onOpen( ServerHandshake handshakedata ) {
		System.out.println( "opened connection" );
		if( _webActivity != null ){
			// An exception from the activity's handler is printed and not thrown back into the
			// client.
			try {
				_webActivity.wsOnOpen();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onMessage( String message ) {
		System.out.println( "received: " + message );
		if( _webActivity != null ){
			try {
				_webActivity.wsOnMessage(message);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClose( int code, String reason, boolean remote ) {
		// remote tells whether the peer or this side closed; it is passed on unchanged along with
		// code and reason.
		System.out.println( "Connection closed by " + ( remote ? "remote peer" : "us" ) );
		if( _webActivity != null ){
			try {
				_webActivity.wsOnClose(code,reason,remote);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onError( Exception ex ) {
		ex.printStackTrace();
		if( _webActivity != null ){
			try {
				_webActivity.wsOnError(ex);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
