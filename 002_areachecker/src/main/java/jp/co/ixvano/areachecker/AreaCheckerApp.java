/*
 * Application entry point: on start it appends the first launch argument to the application's
 * source URL to form the confirmation URL, builds the start-up canvas and the quit-confirmation
 * panel, and shows the canvas. It also holds the colour constants and static screen references
 * that the other screens read directly. Two static helpers serve those screens: one reads a
 * resource into a vector of lines, and one shows a dialog and then ends the application.
 */
package jp.co.ixvano.areachecker;

import com.ixvano.io.BufferedReader;
import com.ixvano.ui.Dialog;
import com.ixvano.ui.Display;
import com.ixvano.ui.Graphics;
import com.ixvano.ui.IApplication;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

public class AreaCheckerApp extends IApplication {

	/** 白の色情報 */
	public static final int COLOR_WHITE = Graphics.getColorOfRGB(255, 255, 255);
	/** 黒の色情報 */
	public static final int COLOR_BLACK = Graphics.getColorOfRGB(0, 0, 0);
	/** アプリ全体の背景色 */
	public static final int COLOR_BACKGROUND = Graphics.getColorOfRGB(51, 51,
			51);
	/** アプリ全体の文字色 */
	public static final int COLOR_FOREGROUND = COLOR_WHITE;
	/** タイトルに引く下線の色 */
	public static final int COLOR_TITLE_UNDERLINE = Graphics.getColorOfRGB(125,
			125, 125);

	/** リンクの文字色 */
	public static final int COLOR_LINK = Graphics.getColorOfRGB(158, 175, 222);

	/** インフォメーションメッセージの文字色 */
	public static final int COLOR_MESSAGE = Graphics.getColorOfRGB(207, 207,
			207);

	/** 再確認結果表示パネル */
	public static ResultPanel resultPanel = null;

	/** 初期表示キャンバス */
	public static StartUpCanvas startUpCanvas = null;

	/** 終了確認用パネル */
	public static AskQuitPanel askQuitPanel = null;

	/** アプリケーションパラメータより取得される、再確認判定用URL */
	private static String confirmationURL = null;

	/**
	 * 起動時処理
	 */
	public void start() {
		String[] params = getCurrentApp().getArgs();
		// An empty argument list or a null first argument shows a settings dialog and requests
		// termination.
		if (params.length < 1 || params[0] == null) {
			showDialog("\ue6d1アプリ設定", "\r\nAppParamが不正です。\r\n");
		}
		// The argument is appended as-is, with no separator added between it and the source URL.
		confirmationURL = this.getSourceURL() + params[0];
		startUpCanvas = new StartUpCanvas();
		askQuitPanel = new AskQuitPanel();

		// Both shared screens exist before the canvas appears, because other panels reach them
		// through these static fields.
		Display.setCurrent(startUpCanvas);
	}

	public void resume() {
	}

	/**
	 * confirmationURLアクセサ
	 *
	 * @return 再確認判定用URL
	 */
	public static String getConfirmationUrl() {
		return confirmationURL;
	}

	/**
	 * 指定したパスのファイルを読み込み
	 *
	 * @param path
	 *            読み込み対象ファイルのリソースパス
	 * @return ファイルを行単位で読み込んだ際の内容
	 */
	public static Vector readTextFile(String path) {
		InputConnection connection = null;
		BufferedReader buffer = null;
		String line = null;
		Vector contents = new Vector();

		try {

			connection = (InputConnection) Connector.open(path, Connector.READ,
					true);
			InputStream fin = connection.openInputStream();
			InputStreamReader netin = new InputStreamReader(fin);

			buffer = new BufferedReader(netin);

			// Each line is stored as one element, in file order.
			while ((line = buffer.readLine()) != null) {
				contents.addElement(line);
			}
			netin.close();
			fin.close();
		} catch (Exception ex) {
			// Any read failure ends the application through showDialog rather than returning an
			// error to the caller.
			showDialog("注意事項", "ファイル取得に失敗しました。");
		} finally {
			// The buffer and the connection are closed in separate try blocks, so a failure
			// closing one still lets the other close; such failures are only printed.
			try {
				if (buffer != null) {
					buffer.close();
				}
			} catch (Exception ignore) {
				System.out.println("Buffer : " + ignore.toString());
			}
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception ignore) {
				System.out.println("InputConnection : " + ignore.toString());
			}
		}

		return contents;
	}

	/**
	 * 任意の文字列を利用してメッセージを表示し、アプリを終了する
	 */
	public static void showDialog(String title, String message) {
		Dialog dialog = new Dialog(2, title);
		dialog.setText(message);
		dialog.show();
		// Termination is requested once show returns, so every caller of this helper ends the
		// application.
		getCurrentApp().terminate();
	}
}
