/*
 * Shows a confirmation result with absolute positioning: a centred title, an underline, then one
 * centred label per message line. When a size array is given, each line takes its own font. Lines
 * too wide for the screen are split into several rows. With more than four lines, bracket images
 * are drawn on both sides of the text block. The retry button at the bottom calls back into the
 * start-up canvas only when retry is true, and the left soft key opens the shared
 * quit-confirmation panel.
 */
package jp.co.ixvano.areachecker;

import com.ixvano.ui.Button;
import com.ixvano.ui.Component;
import com.ixvano.ui.ComponentListener;
import com.ixvano.ui.Display;
import com.ixvano.ui.Font;
import com.ixvano.ui.Graphics;
import com.ixvano.ui.Image;
import com.ixvano.ui.ImageLabel;
import com.ixvano.ui.Label;
import com.ixvano.ui.Panel;
import com.ixvano.ui.SoftKeyListener;

/**
 * 再確認結果表示パネル。
 */
public class ResultPanel extends Panel implements ComponentListener,
		SoftKeyListener {

	/** 再確認結果表示パネルをパネルのタイトル名 */
	private static final String PANEL_NAME = "確認結果";
	/** 再確認ボタン名 */
	private static final String BUTTON_NAME = "再確認";

	/** 縦方向の表示開始位置 */
	private static final int START_POINT = 12;

	/** 縦方向の表示下線の位置 */
	private int underlineY = 0;

	/** タイトルのラベル */
	private Label titleLabel;
	/** 再確認ボタン */
	private Button retryButton;

	/**
	 * コンストラクタ
	 */
	public ResultPanel(String message) {
		// A single message is shown in the default body font, with the retry button hidden.
		init(new String[] { message }, null, false);
	}

	/**
	 * コンストラクタ
	 */
	public ResultPanel(String[] message, int[] size) {
		init(message, size, false);
	}

	/**
	 * コンストラクタ
	 */
	public ResultPanel(String[] message, int[] size, boolean retry) {
		init(message, size, retry);
	}

	/**
	 * 初期化処理
	 */
	private void init(String[] message, int[] size, boolean retry) {
		// 背景色の決定
		this.setBackground(AreaCheckerApp.COLOR_BACKGROUND);

		// インスタンス変数の初期設定
		this.setSoftLabel(0, "終了");
		this.setSoftKeyListener(this);
		this.setComponentListener(this);
		Font font = Font.getFont(StartUpCanvas.BODY_FONT);

		// レイアウトマネージャを使用しない
		setLayoutManager(null);

		// 結果表示の設定
		titleLabel = new Label(PANEL_NAME);
		titleLabel.setFont(StartUpCanvas.BOLD_SMALL);
		titleLabel.setForeground(AreaCheckerApp.COLOR_FOREGROUND);
		titleLabel.setBackground(AreaCheckerApp.COLOR_BACKGROUND);

		titleLabel.setLocation(StartUpCanvas.calculateCenterPointX(StartUpCanvas.BOLD_SMALL.stringWidth(PANEL_NAME)), START_POINT);
		add(titleLabel);

		// 項目タイトルの下線
		Image image = Image.createImage(Display.getWidth(), 5);
		Graphics g = image.getGraphics();
		g.setColor(AreaCheckerApp.COLOR_TITLE_UNDERLINE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		ImageLabel label = new ImageLabel(image);

		// The title height is ascent plus descent. For example, 10 plus 2 gives 12, so the
		// underline sits at 12+12+1=25, underlineY becomes 25+5+1=31, and the body starts at 43.
		int y = StartUpCanvas.BOLD_SMALL.getAscent() + StartUpCanvas.BOLD_SMALL.getDescent();
		underlineY = START_POINT + y + 1;
		label.setLocation(0, underlineY);
		underlineY += image.getHeight() + 1;
		add(label);

		// 本文の開始位置を求める。
		int offsetY = underlineY + START_POINT;

		// 文章の表示
		int fontMark = 0;
		int left = 0;
		int width = 0;
		for (int i = 0; i < message.length; i++) {
			// When size is given, it needs an entry for every message index.
			if (size != null) {
				font = Font.getFont(size[i]);
			}
			int fontWidth = 0;
			fontWidth = font.stringWidth(message[i]);

			// Only text at least as wide as the screen is wrapped. For example, on a 240-pixel
			// screen a 240-pixel line is split and a 239-pixel line is not.
			if (Display.getWidth() - 1 < fontWidth) {
				// 幅の調整
				offsetY = putMessageAsLabel(message[i], font, offsetY);
			} else {
				// ラベルの設定
				Label lineLabel = new Label(message[i]);
				lineLabel.setFont(font);
				lineLabel.setForeground(AreaCheckerApp.COLOR_MESSAGE);
				lineLabel.setBackground(AreaCheckerApp.COLOR_BACKGROUND);

				// ラベルの横方向の位置を決定する(X位置決定)
				lineLabel.setLocation(StartUpCanvas.calculateCenterPointX(font.stringWidth(message[i])), offsetY);

				// 次ラベルの表示位置の計算
				offsetY += font.getAscent() + font.getDescent() + 4;

				add(lineLabel);

				// These record the most recent single-row label, and the brackets are placed from
				// them. Wrapped lines leave them unchanged.
				left = lineLabel.getX();
				width = lineLabel.getWidth();
			}
		}

		// ５項目以上のときだけ“[“の作成
		if (message.length > 4) {
			// The bracket height is twice the button-font height plus 8. For example, a 12-pixel
			// font gives 32.
			image = Image.createImage(8, 42);
			g = image.getGraphics();
			g.setColor(AreaCheckerApp.COLOR_BACKGROUND);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.setColor(AreaCheckerApp.COLOR_MESSAGE);
			int f2_height = Font.getFont(1879049216).getHeight();
			int height = 2 * f2_height + 8;
			int line_width = 4;
			int border_width = 4;
			drawBracket(g, line_width, height, border_width);
			ImageLabel i_label = new ImageLabel(image);

			// The left bracket sits one button-font height left of the text, and reaches up from
			// the final row position by its height plus 8.
			i_label.setLocation(left - f2_height, offsetY - (height + 8));
			add(i_label);

			// 左括弧を左右反転して右括弧を作成
			Image flipped = Image.createImage(8, 42);
			g = flipped.getGraphics();
			g.setColor(AreaCheckerApp.COLOR_BACKGROUND);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.setFlipMode(1);
			g.drawImage(image, 0, 0);
			i_label = new ImageLabel(flipped);
			i_label.setLocation(left + width + 4, offsetY - (height + 8));
			add(i_label);

		}

		// 再確認ボタンの設定(画面の一番下に配置する)
		retryButton = new Button();
		retryButton.setLabel(BUTTON_NAME);
		retryButton.setFont(Font.getFont(1879049216));
		retryButton.setForeground(AreaCheckerApp.COLOR_FOREGROUND);
		retryButton.setBackground(AreaCheckerApp.COLOR_TITLE_UNDERLINE);
		// The button is anchored 30 pixels above the bottom edge, whatever the number of message
		// rows.
		retryButton.setLocation(StartUpCanvas.calculateCenterPointX(StartUpCanvas.BOLD_SMALL.stringWidth(BUTTON_NAME)), Display.getHeight() - 30);
		add(retryButton);
		// Hiding and disabling the button keeps reconfirmation unreachable from this panel.
		if (!retry) {
			// 再確認しない場合はボタンを隠す
			retryButton.setVisible(false);
			retryButton.setEnabled(false);
		}
	}

	public void softKeyPressed(int keyCode) {

	}

	public void softKeyReleased(int keyCode) {
		switch (keyCode) {
		case 0:
			// Recording this panel first means No on the quit screen returns here. Focus is then
			// reset to Yes.
			AreaCheckerApp.askQuitPanel.setPreviousFrame(this);
			AreaCheckerApp.askQuitPanel.setDefaultFocus();
			Display.setCurrent(AreaCheckerApp.askQuitPanel);
			break;
		}
	}

	public void componentAction(Component component, int type, int param) {

		// 1: ボタン押下
		if (type == 1) {
			if (component == retryButton) {
				AreaCheckerApp.startUpCanvas.reconfirmation();
			}
		}
	}

	/**
	 * ラベルに文言を表示
	 */
	private int putMessageAsLabel(String words, Font f, int y) {
		Label label = null;
		int whole = words.length();
		char[] text = new char[whole];
		words.getChars(0, whole, text, 0);

		int start = 0;
		int next_start = 0;
		String str = null;
		while (whole > 0) {
			next_start = f.getLineBreak(words, start, whole, Display.getWidth() - 1);
			str = String.valueOf(text, start, next_start - start);
			label = new Label(str);
			label.setFont(f);
			label.setForeground(AreaCheckerApp.COLOR_MESSAGE);
			label.setBackground(AreaCheckerApp.COLOR_BACKGROUND);

			// ラベルの横方向の位置を決定する(X位置決定)
			label.setLocation(StartUpCanvas.calculateCenterPointX(f.stringWidth(str)), y);

			add(label);
			// 次ラベルの表示位置の計算
			y += f.getAscent() + f.getDescent() + 4;
			whole -= next_start - start;
			start = next_start;
		}
		return y;
	}

	/**
	 * With width 4, h 32 and border 4, the top serif steps in from x=3 to x=0 on rows 1 to 4. The
	 * bar fills x 0 to 2 from y=4 to y=35. The bottom serif covers rows 36 to 39, from x=0 to x=3.
	 */
	private void drawBracket(Graphics g, int width, int h, int border_width) {
		int a = 0;

		for (int i = border_width - 1; 0 <= i; i--) {
			a++;
			g.fillRect(i, a, width, 1);
		}
		g.fillRect(0, width, width - 1, h);

		for (int i = 0; i < border_width; i++) {
			g.fillRect(i, h + a, width, 1);
			a++;
		}
	}
}
