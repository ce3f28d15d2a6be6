/*
 * Yes/No screen that confirms leaving the application. A single instance is built at start-up.
 * Callers pass the screen they came from through setPreviousFrame and reset focus with
 * setDefaultFocus before showing it. No then returns to that screen and Yes terminates the
 * application.
 */
package jp.co.ixvano.areachecker;

import com.ixvano.ui.Button;
import com.ixvano.ui.Component;
import com.ixvano.ui.ComponentListener;
import com.ixvano.ui.Display;
import com.ixvano.ui.Font;
import com.ixvano.ui.Frame;
import com.ixvano.ui.HTMLLayout;
import com.ixvano.ui.IApplication;
import com.ixvano.ui.Label;
import com.ixvano.ui.Panel;

/**
 * 「はい」「いいえ」を選択して終了を確認する為のパネル
 *
 *
 */
public final class AskQuitPanel extends Panel implements ComponentListener {

	/**
	 * 「はい」選択時の処理を行うボタン.
	 */
	private Button yesButton;

	/**
	 * 「いいえ」選択時の処理を行うボタン.
	 */
	private Button noButton;

	/**
	 * 終了確認表示直前に表示していたFrame.
	 */
	private Frame previousFrame;

	/**
	 * Components are placed in order between begin and end, and each br starts a new line. The
	 * result is two centred message labels followed by two stacked buttons, with blank lines
	 * between them.
	 */
	public AskQuitPanel() {
		setComponentListener(this);

		HTMLLayout layout = new HTMLLayout();
		setLayoutManager(layout);
		setTitle("終了確認");
		setBackground(AreaCheckerApp.COLOR_BACKGROUND);

		layout.begin("CENTER");
		layout.br();
		layout.br();

		Label label = new Label("終了します｡");
		label.setFont(StartUpCanvas.BOLD_SMALL);
		label.setForeground(AreaCheckerApp.COLOR_MESSAGE);
		label.setBackground(AreaCheckerApp.COLOR_BACKGROUND);
		add(label);
		layout.br();
		layout.br();

		label = new Label("よろしいですか？");
		label.setFont(StartUpCanvas.BOLD_SMALL);
		label.setForeground(AreaCheckerApp.COLOR_MESSAGE);
		label.setBackground(AreaCheckerApp.COLOR_BACKGROUND);
		add(label);
		layout.br();
		layout.br();
		layout.br();

		yesButton = new Button("Yes");
		yesButton.setFont(Font.getFont(1879049216));
		yesButton.setForeground(AreaCheckerApp.COLOR_FOREGROUND);
		yesButton.setBackground(AreaCheckerApp.COLOR_TITLE_UNDERLINE);
		add(yesButton);
		layout.br();
		layout.br();

		noButton = new Button("No");
		noButton.setFont(Font.getFont(1879049216));
		// No takes the size of Yes so the two stacked buttons match.
		noButton.setSize(yesButton.getWidth(), yesButton.getHeight());
		noButton.setForeground(AreaCheckerApp.COLOR_FOREGROUND);
		noButton.setBackground(AreaCheckerApp.COLOR_TITLE_UNDERLINE);
		add(noButton);

		// フォーカス設定
		yesButton.requestFocus();

		layout.end();
	}

	/**
	 * Only type 1 events act on the buttons. The No branch relies on setPreviousFrame having been
	 * called before this panel was shown.
	 */
	public void componentAction(Component component, int type, int param) {
		// 1: ボタン押下
		if (type == 1) {
			if (component == yesButton) {
				// Yesなのでアプリをterminateする
				IApplication.getCurrentApp().terminate();
			}
			if (component == noButton) {
				// NOなので直前に表示していたFrameに戻す
				Display.setCurrent(previousFrame);
			}
		}
	}

	/**
	 * Frameを直前に表示したFrameとして保持する.
	 *
	 * @param frame
	 *            直前に表示したFrame
	 */
	public void setPreviousFrame(Frame frame) {
		this.previousFrame = frame;
	}

	/**
	 * インスタンス内の表示要素のデフォルトフォーカスを設定する
	 */
	public void setDefaultFocus() {
		// This is called before each display so focus starts on Yes again, even after an earlier
		// visit left it on No.
		yesButton.requestFocus();
	}
}
