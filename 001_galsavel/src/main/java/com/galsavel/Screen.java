/*
 * Base screen that GameCanvas keeps in a stack, linked by next to the screen below and by child to
 * the screen above. Key and paint calls are passed along child so the topmost screen handles them.
 * By default a key press reports event 0 to the app, and paint draws the title and soft labels
 * within the screen's rectangle. The setters for position, size and soft keys each ask the canvas
 * to repaint.
 */
package com.galsavel;

import com.ixvano.ui.Graphics;

public class Screen {
    App app;
    GameCanvas canvas;
    int id;
    Screen next;
    Screen child;
    int posX;
    int posY;
    int width;
    int height;
    String title;
    /**
     * Soft key ids, -1 when the key has no label or action.
     */
    int leftKey;
    int rightKey;
    int type;
    /**
     * Free value for the app; MenuScreen stores its countdown colour here.
     */
    int tag;

    public Screen(App app,GameCanvas canvas,int id,int type) {
        this.app=app;
        this.canvas=canvas;
        this.id=id;
        this.type=type;
        leftKey=-1;
        rightKey=-1;
    }

    public final void setPosition(int x,int y) {
        posX=x;
        posY=y;
        canvas.refresh();
    }

    public void setSize(int width,int height) {
        this.width=width;
        this.height=height;
        canvas.refresh();
    }

    public void onShow() {}

    public void onHide() {}

    public final int getType() {
        return type;
    }

    public final void setTag(int i) {
        tag=i;
    }

    public final int getTag() {
        return tag;
    }

    public final void setSoftKeys(int left,int right) {
        leftKey=left;
        rightKey=right;
        canvas.refresh();
    }

    public void onKey(int key) {
        if (child!=null) {
            child.onKey(key);
            return;
        }
        app.handleEvent(0,this,null);
    }

    public void onKeyRelease(int k) {
        if (child!=null) child.onKeyRelease(k);
    }

    public void paint(Graphics g) {
        if (child!=null) {
            child.paint(g);
            return;
        }
        g.setClip(posX,posY,width,height);
        paintTitle(g);
        canvas.drawSoftLabels(g,this);
    }

    protected final void paintTitle(Graphics g) {
        g.setClip(0,0,canvas.width,canvas.height);
        GameCanvas.setColor(g,Resources.colors[child==null ? 1 : 0]);
        if (title!=null) {
            GameCanvas.applyFont(g,Resources.fonts[0]);
            // The title is centred on the screen's middle with its top 8 pixels down (1025 =
            // centre | top).
            GameCanvas.drawLabel(g,title,posX+width/2,posY+8,1025,Resources.colors[3],Resources.colors[4]);
            GameCanvas.setColor(g,Resources.colors[5]);
            // Two rule lines in colors[5] go under the title, then a shadow line one pixel lower
            // and to the right and a 3-pixel shadow at its right end; with line spacing 12 and
            // posY 0, the rules are at 27 and 28 and the shadow at 29.
            int y=posY+16+Resources.fonts[0].getLineSpacing()-1;
            g.drawLine(posX+10,y,posX+width-10,y);
            y=posY+16+Resources.fonts[0].getLineSpacing();
            g.drawLine(posX+10,y,posX+width-10,y);
            GameCanvas.setColor(g,Resources.colors[7]);
            y=posY+16+Resources.fonts[0].getLineSpacing()+1;
            g.drawLine(posX+10+1,y,posX+width-10+1,y);
            y=posY+16+Resources.fonts[0].getLineSpacing()-1;
            g.drawLine(posX+width-10+1,y,posX+width-10+1,y+2);
        }
    }

    public final void paintScrollbar(Graphics g,int total,int offset,int visible) {
        g.setClip(posX,posY,width,height);
        int x=posX+width-10-5;
        int y=posY+8+(title!=null ? 16+Resources.fonts[0].getLineSpacing() : 0);
        int h=height-16-(title!=null ? 16+Resources.fonts[0].getLineSpacing() : 0)-3;
        GameCanvas.setColor(g,Resources.colors[11]);
        // Thumb position and length are scaled by total, multiplying before dividing: total 30,
        // offset 10, visible 13 and h 150 give a thumb 50 pixels down and 65 tall.
        g.fillRect(x+1,y+1+offset*h/total,4,visible*h/total);
        GameCanvas.setColor(g,Resources.colors[12]);
        g.drawRect(x,y,5,h+1);
    }

    public final String toString() {
        return getClass().getName()+"("+id+")";
    }
}
