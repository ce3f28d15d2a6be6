/*
 * Start-up screen: paints a title and a guide line, then turns key events into three actions. The
 * select key fetches the confirmation text into a new ResultPanel, the left soft key shows the
 * shared quit panel with this canvas as its previous frame, and the right soft key shows a new
 * NotesPanel.
 */
package jp.co.ixvano.areachecker;

import com.ixvano.ui.Canvas;
import com.ixvano.ui.Display;
import com.ixvano.ui.Font;
import com.ixvano.ui.Graphics;

import java.util.Vector;

/**
 * 初期表示キャンバス。決定キーで確認を行い、右ソフトキーでご利用上の注意を、左ソフトキーで終了確認を表示する。
 */
public class StartUpCanvas extends Canvas {

	/** タイトル・メッセージ用の太字小フォント */
	public static final Font BOLD_SMALL = Font.getFont(0x70100400);

	/** 本文のフォント(ResultPanelの標準と同じ) */
	static final int BODY_FONT = 1879048448;

	/** タイトル */
	private static final String TITLE = "エリア確認";

	/** 操作案内 */
	private static final String GUIDE = "決定キーで確認します";

	/**
	 * コンストラクタ
	 */
	public StartUpCanvas() {
		this.setSoftLabel(0, "終了");
		this.setSoftLabel(1, "注意事項");
	}

	/**
	 * 指定した幅の文字列を画面の中央に置く際のX座標を求める
	 *
	 * @param width
	 *            文字列の幅(ピクセル)
	 * @return X座標
	 */
	public static int calculateCenterPointX(int width) {
		// A 240-pixel display and a 100-pixel string give 70, and a string wider than the display
		// gets a negative x.
		return (Display.getWidth() - width) / 2;
	}

	public void paint(Graphics g) {
		g.setColor(AreaCheckerApp.COLOR_BACKGROUND);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setFont(BOLD_SMALL);
		g.setColor(AreaCheckerApp.COLOR_FOREGROUND);
		// The title's baseline sits one ascent below y 12, so its glyphs start about 12 pixels
		// down. The guide's baseline is the vertical middle.
		g.drawString(TITLE, calculateCenterPointX(BOLD_SMALL.stringWidth(TITLE)), 12 + BOLD_SMALL.getAscent());
		g.setColor(AreaCheckerApp.COLOR_MESSAGE);
		g.drawString(GUIDE, calculateCenterPointX(BOLD_SMALL.stringWidth(GUIDE)), getHeight() / 2);
	}

	/**
	 * 決定キー(20)の押下(0)で確認、左ソフトキー(21)を離した時(1)に終了確認、右ソフトキー(22)を離した時にご利用上の注意を表示する
	 */
	public void processEvent(int type, int param) {
		// Select acts on type 0 and the soft keys on type 1, so key 21 with type 0 returns here,
		// and any other key with type 1 matches no case.
		if (type != (param == 20 ? 0 : 1)) {
			return;
		}
		switch (param) {
		case 20:
			reconfirmation();
			break;
		case 21:
			// The previous frame is set first so that the quit panel can come back here when it is
			// declined.
			AreaCheckerApp.askQuitPanel.setPreviousFrame(this);
			AreaCheckerApp.askQuitPanel.setDefaultFocus();
			Display.setCurrent(AreaCheckerApp.askQuitPanel);
			break;
		case 22:
			Display.setCurrent(new NotesPanel());
			break;
		}
	}

	/**
	 * 確認用URLの応答を読み込み、1行を1項目として再確認ボタン付きの結果パネルに表示する
	 */
	public void reconfirmation() {
		// A read failure shows a dialog and ends the app inside readTextFile.
		Vector lines = AreaCheckerApp.readTextFile(AreaCheckerApp.getConfirmationUrl());
		// One entry per line, each in BODY_FONT. An empty response gives zero-length arrays.
		String[] message = new String[lines.size()];
		int[] size = new int[lines.size()];
		for (int i = 0; i < message.length; i++) {
			message[i] = (String) lines.elementAt(i);
			size[i] = BODY_FONT;
		}
		AreaCheckerApp.resultPanel = new ResultPanel(message, size, true);
		Display.setCurrent(AreaCheckerApp.resultPanel);
	}
}
