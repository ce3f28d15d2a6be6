/*
 * Draws the game with double buffering and sends key input to a stack of Screen objects.
 * pushScreen and popScreen keep top as the newest screen, linked downward through next and upward
 * through child, while current stays the bottom screen. Paint and key calls go to current, which
 * passes them along its child chain to the top. Each paint draws the background into an off-screen
 * buffer, lets current draw over it, then copies the buffer to the display. Static helpers place
 * text and images by alignment flags, taking text metrics from the font last set through applyFont
 * or setFont.
 */
package com.galsavel;

import com.ixvano.ui.Canvas;
import com.ixvano.ui.Display;
import com.ixvano.ui.Font;
import com.ixvano.ui.Frame;
import com.ixvano.ui.Graphics;
import com.ixvano.ui.Image;
import com.ixvano.ui.MediaListener;
import com.ixvano.ui.MediaPresenter;

public final class GameCanvas extends Canvas implements MediaListener {
    App app;
    /**
     * Size is read once when the object is built; the buffer is created at this size only in the
     * constructor.
     */
    int width=getWidth();
    int height=getHeight();
    Screen current;
    Screen top;
    Image buffer;
    Graphics bufferGraphics;
    /**
     * drawText measures with this font, so it must match the font set on the Graphics; it is null
     * until applyFont or setFont runs, and drawText with any alignment flag then throws a
     * NullPointerException.
     */
    public static Font font;

    public GameCanvas(App app) {
        this.app=app;
        buffer=Image.createImage(width,height);
        bufferGraphics=buffer.getGraphics();
    }

    public final void show() {
        Display.setCurrent(this);
        App.stateManager=this;
    }

    public static void applyFont(Graphics graphics,TextFont font) {
        graphics.setFont(font.getFont());
        GameCanvas.font=font.getFont();
    }

    public static void setFont(Graphics graphics,Font font) {
        graphics.setFont(font);
        GameCanvas.font=font;
    }

    // align: 1 = top, 4 = bottom, 512 = right, 1024 = horizontal centre
    public static void drawText(Graphics graphics,String text,int x,int y,int align) {
        // drawString takes the baseline, so top alignment moves y down by the ascent: ascent 10 at
        // y 8 draws at 18. Flag 1025 combines top with horizontal centre.
        if ((align&1)!=0) y+=font.getAscent();
        else if ((align&4)!=0) y-=font.getDescent();
        if ((align&512)!=0) x-=font.getBBoxWidth(text);
        else if ((align&1024)!=0) x-=font.getBBoxWidth(text)/2;
        graphics.drawString(text,x,y);
    }

    // anchor: 8 = vertical centre, 4 = bottom, 512 = right, 1024 = horizontal centre
    public static void drawImage(Graphics graphics,Image image,int x,int y,int anchor) {
        // Images are drawn from their top-left corner; 1032 (8|1024) centres both ways, so a 40x20
        // image at (120,100) lands at (100,90).
        if ((anchor&8)!=0) y-=image.getHeight()/2;
        else if ((anchor&4)!=0) y-=image.getHeight();
        if ((anchor&512)!=0) x-=image.getWidth();
        else if ((anchor&1024)!=0) x-=image.getWidth()/2;
        graphics.drawImage(image,x,y);
    }

    public static void setColorRgb(Graphics graphics,int r,int g,int b) {
        graphics.setColor(Graphics.getColorOfRGB(r,g,b));
    }

    public static void setColor(Graphics graphics,int color) {
        // Masks out the red, green and blue bytes of a 0xRRGGBB value, so 0x123456 gives 0x12,
        // 0x34 and 0x56; any higher byte is dropped.
        graphics.setColor(Graphics.getColorOfRGB((color&16711680)>>16,(color&65280)>>8,color&255));
    }

    public final void pushScreen(Screen screen,boolean clear) {
        // With no screen yet, or when clearing, each stacked screen is hidden, walking down from
        // top through next, and the new screen becomes both current and top.
        if (current==null || clear) {
            for (Screen s=top;s!=null;s=s.next) {
                s.onHide();
                s.child=null;
            }
            current=screen;
            screen.next=null;
            top=screen;
        } else {
            // Otherwise the screen is linked above the old top, which then forwards key and paint
            // calls to it through child.
            top.child=screen;
            screen.next=top;
            top=screen;
        }
        screen.onShow();
        refresh();
    }

    public final Screen popScreen(boolean noRemove) {
        if (top==null) return null;
        // noRemove only peeks at the top screen without changing the stack.
        if (noRemove) return top;
        final Screen s=top;
        // A single remaining screen empties the stack; otherwise the screen below loses its child
        // link, so calls stop there, and it becomes top. onHide runs only after unlinking.
        if (current==top) {
            current=null;
            top=null;
        } else {
            top.next.child=null;
            top=top.next;
        }
        s.onHide();
        refresh();
        return s;
    }

    public final void refresh() {
        repaint();
    }

    public final void mediaAction(final MediaPresenter source,int type,int data) {
        // SoundManager only replays a looping sound when the type is 3.
        SoundManager.onSoundEnded(type);
    }

    public final void processEvent(int type,int data) {
        if (type==0) handleKey(data);
        if (type==1) handleKeyRelease(data);
    }

    protected final void handleKey(final int key) {
        try {
            // With no screen shown, a key press goes straight to the app as event 0; exceptions
            // from handlers are dropped here.
            if (current==null) app.handleEvent(0,this,null);
            else current.onKey(key);
        } catch (Exception ignored) {
        }
    }

    private void handleKeyRelease(final int key) {
        try {
            if (current!=null) current.onKeyRelease(key);
        } catch (Exception ignored) {
        }
    }

    public final void paint(Graphics graphics) {
        try {
            graphics.setClip(0,0,width,height);
            bufferGraphics.setClip(0,0,width,height);
            drawBackground(bufferGraphics);
            if (current!=null) current.paint(bufferGraphics);
            graphics.drawImage(buffer,0,0);
        } catch (Exception ignored) {
        }
    }

    private void drawBackground(Graphics graphics) {
        if (app.background!=null) {
            // A background smaller than the canvas in either direction is drawn centred over a
            // fill of app.stateParam; without a background, colors[0] fills the canvas.
            if (app.background.getWidth()<width || app.background.getHeight()<height) {
                setColor(graphics,app.stateParam);
                graphics.fillRect(0,0,width,height);
            }
            drawImage(graphics,app.background,width>>1,height>>1,1032);
        } else {
            setColor(graphics,Resources.colors[0]);
            graphics.fillRect(0,0,width,height);
        }
    }

    public final void drawSoftLabels(Graphics g,Screen scr) {
        g.setClip(0,0,width,height);
        applyFont(g,Resources.fonts[2]);
        int left=scr.leftKey;
        // Soft key values index App.SOFT_KEY_LABELS, the string ids of the labels.
        if (left!=-1) setSoftLabel(0,TextTable.getString(App.SOFT_KEY_LABELS[left]));
        else setSoftLabel(0,null);
        int right=scr.rightKey;
        if (right!=-1) setSoftLabel(1,TextTable.getString(App.SOFT_KEY_LABELS[right]));
        else setSoftLabel(1,null);
    }

    // Draws the text with a one-pixel shadow below and to the right
    public static final void drawLabel(Graphics g,String s,int x,int y,int position,int color,int shadow) {
        // Null and empty text draw nothing. The three shadow copies come first so the main text
        // covers them, and the Graphics is left in the main colour.
        if (s!=null && s.length()!=0) {
            GameCanvas.setColor(g,shadow);
            GameCanvas.drawText(g,s,x+1,y,position);
            GameCanvas.drawText(g,s,x+1,y+1,position);
            GameCanvas.drawText(g,s,x,y+1,position);
            GameCanvas.setColor(g,color);
            GameCanvas.drawText(g,s,x,y,position);
        }
    }
}
