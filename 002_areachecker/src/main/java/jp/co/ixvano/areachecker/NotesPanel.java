/*
 * Screen listing usage notes read from a bundled text resource, followed by a link button that
 * opens the terms page in the browser. Each line of the resource is wrapped by putMessageAsLabel
 * into labels that fit the screen. A thin background-coloured spacer image follows every label.
 * The close soft key returns to the shared start-up canvas.
 */
package jp.co.ixvano.areachecker;

import com.ixvano.ui.AnchorButton;
import com.ixvano.ui.Component;
import com.ixvano.ui.ComponentListener;
import com.ixvano.ui.Dialog;
import com.ixvano.ui.Display;
import com.ixvano.ui.Font;
import com.ixvano.ui.Graphics;
import com.ixvano.ui.HTMLLayout;
import com.ixvano.ui.IApplication;
import com.ixvano.ui.Image;
import com.ixvano.ui.ImageLabel;
import com.ixvano.ui.Label;
import com.ixvano.ui.Panel;
import com.ixvano.ui.SoftKeyListener;

import java.util.Vector;

/**
 * ご利用上の注意を表示するためのパネル
 */
public class NotesPanel extends Panel implements ComponentListener,
		SoftKeyListener {

	/** 利用規約のURL */
	private static final String[] AGREEMENT_URL = new String[] { IApplication
			.getCurrentApp().getSourceURL()
			+ "areachecker_kiyaku.htm" };

	/** 注意事項の記載ファイル */
	private static final String NOTES = "resource:///notes.txt";

	/** タイトルのラベル */
	private Label titleLabel;

	/** 利用規約のボタン */
	private AnchorButton regulationButton;

	/** 情報ラベルの下線 */
	private Image lineSpace;

	/**
	 * コンストラクタ
	 *
	 */
	public NotesPanel() {

		this.setBackground(AreaCheckerApp.COLOR_BACKGROUND);

		this.setSoftLabel(1, "閉じる");
		this.setSoftKeyListener(this);
		this.setComponentListener(this);

		HTMLLayout layout = new HTMLLayout();
		this.setLayoutManager(layout);

		layout.begin("CENTER");
		layout.br();
		Image lineEdge = null;

		// ご利用上の注意
		titleLabel = new Label("ご利用上の注意");
		titleLabel.setFont(StartUpCanvas.BOLD_SMALL);
		titleLabel.setForeground(AreaCheckerApp.COLOR_WHITE);
		titleLabel.setBackground(AreaCheckerApp.COLOR_BACKGROUND);

		this.add(titleLabel);

		// 項目タイトルの下線(画面幅×線幅(5)の作成)
		lineEdge = Image.createImage(Display.getWidth(), 5);
		Graphics graphics = lineEdge.getGraphics();
		graphics.setColor(AreaCheckerApp.COLOR_TITLE_UNDERLINE);
		graphics.fillRect(0, 0, lineEdge.getWidth(), lineEdge.getHeight());

		this.add(new ImageLabel(lineEdge));

		// 文章の下線を表示する領域(画面幅×線幅(2)の作成)
		lineSpace = Image.createImage(Display.getWidth(), 2);
		graphics = lineSpace.getGraphics();
		graphics.setColor(AreaCheckerApp.COLOR_BACKGROUND);
		graphics.fillRect(0, 0, lineSpace.getWidth(), lineSpace.getHeight());
		layout.br();

		// If the read fails, readTextFile ends the application through showDialog.
		Vector texts = AreaCheckerApp.readTextFile(NOTES);

		// 文章の表示
		int window = Display.getWidth() - Font.getDefaultFont().stringWidth("s")
				* 2;
		// Each resource line starts a new layout row. An empty line adds only the break, because
		// putMessageAsLabel creates no label for zero characters.
		for (int i = 0; i < texts.size(); i++) {
			String text = (String) texts.elementAt(i);
			layout.br();
			putMessageAsLabel(text, window, 0);
		}

		layout.br();
		layout.br();

		Label arrow = new Label(" ◆ ");
		arrow.setForeground(AreaCheckerApp.COLOR_LINK);
		arrow.setBackground(AreaCheckerApp.COLOR_BACKGROUND);
		add(arrow);

		// 利用規約ボタンの設定
		regulationButton = new AnchorButton("利用規約(ホームページ)");
		regulationButton.setFont(Font.getFont(1879049216));
		regulationButton.setForeground(AreaCheckerApp.COLOR_LINK);
		regulationButton.setBackground(AreaCheckerApp.COLOR_BACKGROUND);

		add(regulationButton);

		layout.br();
		layout.end();
	}

	public void componentAction(Component component, int type, int param) {
		switch (type) {
		// ボタン押下
		case 1:
			if (component == regulationButton) {
				try {
					// ブラウザで利用規約を開く
					IApplication.getCurrentApp().launch(1, AGREEMENT_URL);
				} catch (SecurityException securityException) {
					Dialog dialog = new Dialog(1, "ユーザ設定");
					dialog.setText("ネットワーク接続を許可してください");
					dialog.show();

				} catch (Exception ex) {
					AreaCheckerApp.showDialog("利用規約", "ブラウザ起動に失敗しました");

				}
			}
			break;

		default:
			break;
		}
	}

	public void softKeyPressed(int keyCode) {
	}

	public void softKeyReleased(int keyCode) {
		switch (keyCode) {
		case 1:
			// Key 1 is the soft key labelled 閉じる in the constructor.
			Display.setCurrent(AreaCheckerApp.startUpCanvas);
			break;
		}
	}

	/**
	 * ラベルに文言を表示
	 */
	private void putMessageAsLabel(String text, int window, int alignment) {
		Label message = null;
		int length = text.length();
		char[] string = new char[length];
		text.getChars(0, length, string, 0);

		int begin = 0;
		int end = 0;
		int restLength = length;
		// ラベルを区切りながら文章を追加していく
		while (restLength > 0) {
			// getLineBreak returns the index where the current row ends, measured against the
			// screen width minus 12. For example, a 10-character line broken at 6 yields a label
			// of characters 0 to 5, then restLength 4 and begin 6 for the next pass.
			end = Font.getDefaultFont().getLineBreak(text, begin, restLength,
					Display.getWidth() - 12);
			message = new Label(String.valueOf(string, begin, end - begin));
			message.setForeground(AreaCheckerApp.COLOR_MESSAGE);
			message.setBackground(AreaCheckerApp.COLOR_BACKGROUND);

			message.setSize(window, message.getHeight());

			add(message);
			// Every caller in this class passes alignment 0.
			message.setAlignment(alignment);

			this.add(new ImageLabel(lineSpace));

			// The loop ends when restLength reaches 0, so it relies on each break index lying past
			// begin.
			restLength -= end - begin;
			begin = end;
		}
	}
}
