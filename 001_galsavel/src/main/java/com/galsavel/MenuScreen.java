/*
 * Menu screen drawn inside the Screen frame, working in one of three modes: a list with a moving
 * selection, word-wrapped text that scrolls by line or page, or a timed message driven by a
 * Notifier timer. setItems or setItemIds switch to the list, setText to the text and
 * startCountdown to the message. onKey maps keys through Util.keyAction and turns them into scroll
 * changes or app.handleEvent calls. paint draws the visible window of rows from scrollTop on, and
 * both input and painting go to a child screen whenever one is stacked above this one.
 */
package com.galsavel;

import com.ixvano.ui.Font;
import com.ixvano.ui.Graphics;

import java.util.Vector;

import com.galsavel.utils.Notifier;
import com.galsavel.utils.Tickable;
import com.galsavel.utils.Util;

public final class MenuScreen extends Screen implements Tickable {
    /**
     * List rows or wrapped text lines; rows from scrollTop on are drawn, at most visibleRows of
     * them.
     */
    String[] items;
    /**
     * Per-item soft-key ids: when not null, the left soft key follows values[selected].
     */
    int[] values;
    int scrollTop;
    /**
     * Index of the highlighted row; setText sets -1 so no line is highlighted.
     */
    int selected;
    int visibleRows;
    // 1 = selectable list, 2 = scrolling text, 3 = timed message
    int mode;
    /**
     * Only when set can a key other than a soft key dismiss the timed message, and only after
     * deadline.
     */
    boolean repeating;
    long deadline;

    public MenuScreen(App app,GameCanvas canvas,int id,int type) {
        super(app,canvas,id,type);
    }

    public final void setItems(String title,String[] labels,int[] keys) {
        mode=1;
        this.title=title;
        items=labels;
        // A shorter new list moves the selection onto its last item and scrolls to show it: 3
        // labels with selected 5 give selected 2, and with 13 visible rows scrollTop 2-13+1 clamps
        // to 0.
        if (selected>=labels.length) {
            selected=labels.length-1;
            scrollTop=selected-visibleRows+1;
            if (scrollTop<0) scrollTop=0;
        }
        values=keys;
        // The left soft key shows the selected item's key id, while the right key is kept.
        if (keys!=null) setSoftKeys(keys[selected],rightKey);
        visibleRows=rowCount(height,title!=null);
        canvas.refresh();
    }

    public final void setItemIds(String title,int[] labels,int[] keys) {
        mode=1;
        this.title=title;
        items=new String[labels.length];
        // Ids go through TextTable.getString, so an id outside the table gives a null item, which
        // drawLabel skips.
        for (int i=0;i<labels.length;i++) items[i]=TextTable.getString(labels[i]);
        values=keys;
        if (selected>=labels.length) {
            selected=labels.length-1;
            scrollTop=selected-visibleRows+1;
            if (scrollTop<0) scrollTop=0;
        }
        if (keys!=null) setSoftKeys(keys[selected],rightKey);
        visibleRows=rowCount(height,title!=null);
        canvas.refresh();
    }

    public final void setText(String title,String text) {
        mode=2;
        this.title=title;
        selected=-1;
        // The wrap width subtracts the two 10-pixel side margins that paint clips to, 5 pixels for
        // the scrollbar column and 2 more.
        items=wrapLines(text,width-20-5-2,Resources.fonts[1].getFont());
        visibleRows=rowCount(height,title!=null);
        canvas.refresh();
    }

    /**
     * color becomes the tag, which fills the canvas round a smaller background. delayMs sets how
     * long a repeating message must stay before any key can dismiss it; intervalMs is the
     * Notifier period for timer id 0.
     */
    public final void startCountdown(int color,boolean loop,int delayMs,int intervalMs,int left,int right) {
        mode=3;
        repeating=loop;
        // deadline is an absolute time in milliseconds, compared with System.currentTimeMillis in
        // onKey.
        deadline=System.currentTimeMillis()+delayMs;
        setTag(color);
        Notifier.start(this,0,intervalMs,false);
        canvas.refresh();
        setSoftKeys(left,right);
    }

    /**
     * Tickable callback: in mode 3 it reports event 0 to the app, the same event a dismissing key
     * sends; other modes ignore it.
     */
    public final void onTick() {
        switch (mode) {
        case 3:
            app.handleEvent(0,this,null);
            break;
        }
    }

    public final void setSize(int width,int height) {
        super.setSize(width,height);
        // With a 12-pixel title line, 12-pixel rows and height 200, (200-28-16)/12 = 13 rows.
        visibleRows=rowCount(height,title!=null);
        canvas.refresh();
    }

    public static int rowY(int row,boolean hasTitle) {
        // Top margin 16, then the title's line spacing plus 16 when there is a title, then one
        // body line per row; with spacing 12 for both fonts and a title, row 2 sits at 16+28+24 =
        // 68.
        return 16+(hasTitle ? Resources.fonts[0].getLineSpacing()+16 : 0)+row*Resources.fonts[1].getLineSpacing();
    }

    public static int rowCount(int height,boolean hasTitle) {
        // Integer division drops a partial row: without a title, height 200 and 12-pixel rows give
        // 184/12 = 15.
        return (height-(hasTitle ? Resources.fonts[0].getLineSpacing()+16 : 0)-16)
              /Resources.fonts[1].getLineSpacing();
    }

    public final void setItem(int i,String s) {
        // The index must lie within items.
        items[i]=s;
        canvas.refresh();
    }

    public final void onKey(int key) {
        // Keys go to the screen stacked above, so only the top screen reacts.
        if (child!=null) {
            child.onKey(key);
            return;
        }
        int action=Util.keyAction(key);
        switch (mode) {
        case 1:
            switch (action) {
            case 0:
                // Action 0 moves down and wraps to the first row with scrollTop 0; a row below the
                // window is scrolled onto the last visible line.
                selected++;
                if (selected==items.length) {
                    selected=0;
                    scrollTop=0;
                } else if (selected>=scrollTop+visibleRows) {
                    scrollTop=selected-visibleRows+1;
                    if (scrollTop<0) scrollTop=0;
                }
                if (values!=null) setSoftKeys(values[selected],rightKey);
                // Event 7 reports each selection change with the new index.
                app.handleEvent(7,this,new Integer(selected));
                canvas.refresh();
                break;
            case 1:
                // Action 1 moves up and wraps to the last row: with 5 items and 3 visible rows, up
                // from 0 gives selected 4 and scrollTop 4-3+1 = 2.
                selected--;
                if (selected<0) selected+=items.length;
                if (selected<scrollTop) scrollTop=selected;
                else if (selected>=scrollTop+visibleRows) {
                    scrollTop=selected-visibleRows+1;
                    if (scrollTop<0) scrollTop=0;
                }
                if (values!=null) setSoftKeys(values[selected],rightKey);
                app.handleEvent(7,this,new Integer(selected));
                canvas.refresh();
                break;
            case 5:
                // Action 5 reports the right key id as event 3; actions 2 and 3 send events 6 and
                // 5 with the index, and actions 4 and 6 send event 4 with it when a left key is
                // set.
                if (rightKey!=-1) app.handleEvent(3,this,new Integer(rightKey));
                break;
            case 2:
                app.handleEvent(6,this,new Integer(selected));
                canvas.refresh();
                break;
            case 3:
                app.handleEvent(5,this,new Integer(selected));
                canvas.refresh();
                break;
            case 4:
            case 6:
                if (leftKey!=-1) app.handleEvent(4,this,new Integer(selected));
                break;
            }
            break;
        case 2:
            switch (action) {
            case 0:
                // Line scrolling moves one line down until the last line is visible, and one line
                // up until the first.
                if (scrollTop+visibleRows>=items.length) break;
                scrollTop++;
                canvas.refresh();
                break;
            case 1:
                if (scrollTop==0) break;
                scrollTop--;
                canvas.refresh();
                break;
            case 2:
                if (scrollTop==0) break;
                // Paging moves by visibleRows-1 so one line stays in view; with 30 lines, 13 rows
                // and scrollTop 10, a page down goes to 22 and is clamped back to 17 so the last
                // page is full.
                scrollTop-=visibleRows-1;
                if (scrollTop<0) scrollTop=0;
                canvas.refresh();
                break;
            case 3:
                if (scrollTop+visibleRows>items.length) break;
                scrollTop+=visibleRows-1;
                if (scrollTop+visibleRows>items.length) scrollTop=items.length-visibleRows;
                if (scrollTop<0) scrollTop=0;
                canvas.refresh();
                break;
            case 5:
                if (rightKey!=-1) app.handleEvent(3,this,new Integer(rightKey));
                break;
            case 4:
            case 6:
                // In text mode both soft keys report their own key ids as event 3, whereas the
                // list sends the selected index for the left key.
                if (leftKey!=-1) app.handleEvent(3,this,new Integer(leftKey));
                break;
            }
            break;
        case 3:
            switch (action) {
            case 4:
                // A soft key cancels the pending timer before reporting, so onTick does
                // not fire after the screen has been acted on.
                if (leftKey!=-1) {
                    Notifier.cancel(this,0);
                    app.handleEvent(3,this,new Integer(leftKey));
                }
                break;
            case 5:
                if (rightKey!=-1) {
                    Notifier.cancel(this,0);
                    app.handleEvent(3,this,new Integer(rightKey));
                }
                break;
            default:
                // Any other key dismisses a repeating message once its delay has passed
                if (repeating) {
                    // Before the deadline the key is ignored, and a message that is not repeating
                    // ignores such keys entirely.
                    if (System.currentTimeMillis()<deadline) break;
                    Notifier.cancel(this,0);
                    app.handleEvent(0,this,null);
                }
                break;
            }
            break;
        }
    }

    public final void paint(Graphics g) {
        if (child!=null) {
            child.paint(g);
            return;
        }
        paintTitle(g);
        switch (mode) {
        case 1:
        case 2:
            // Lists are centred on the screen's middle. Text starts at the left margin with flag
            // 256, which drawText leaves at x because only 512 and 1024 move it.
            int x=posX+(mode==1 ? width/2 : 10);
            int align=(mode==1 ? 1024 : 256)|1;
            // Rows start 8 pixels below the screen top, plus the title block when a title is
            // shown.
            int dy=posY+8+(title!=null ? Resources.fonts[0].getLineSpacing()+16 : 0);
            TextFont font=Resources.fonts[1];
            // The clip keeps rows inside 10-pixel side margins and 8-pixel top and bottom margins.
            g.setClip(posX+10,posY+8,width-20,height-16);
            GameCanvas.applyFont(g,font);
            for (int j=0;j<visibleRows && scrollTop+j<items.length;j++) {
                GameCanvas.drawLabel(g,
                                     items[scrollTop+j],
                                     x,
                                     dy,
                                     align,
                                     Resources.colors[scrollTop+j==selected ? 6 : 5],
                                     Resources.colors[7]);
                dy+=font.getLineSpacing();
            }
            // The scrollbar appears only when not all rows fit.
            if (items.length>visibleRows) paintScrollbar(g,items.length,scrollTop,visibleRows);
            break;
        }
        // Soft labels are drawn last in every mode; mode 3 shows only the title and these.
        canvas.drawSoftLabels(g,this);
    }

    // Splits text at '|' into paragraphs and word-wraps each to the given pixel width
    private static String[] wrapLines(final String s,int w,Font f) {
        Vector v=new Vector();
        String[] paras=Util.split(s,'|');
        for (int i=0;i<paras.length;i++) {
            int width2=f.stringWidth(paras[i]);
            // A paragraph that fits is kept whole; a longer one is filled word by word.
            if (width2>w) {
                String[] words=Util.split(paras[i],' ');
                int j=0;
                StringBuffer sb=new StringBuffer();
                String word1=words[0];
                while (true) {
                    // The trial line is the current line plus the next word: at width 100, if "one
                    // two" measures 90 and "one two three" 130, "one two" is emitted and "three"
                    // is tried again on an empty line.
                    String word2=(sb.length()!=0 ? sb+" " : "")+word1;
                    width2=f.stringWidth(word2);
                    if (width2>w) {
                        if (sb.length()>0) {
                            v.addElement(sb.toString());
                            sb=new StringBuffer();
                        } else {
                            // A single word too wide for a line is cut into the longest prefixes
                            // that fit; the last piece that fits stays in word1 and starts the
                            // next line.
                            int index=word1.length();
                            while (f.stringWidth(word1.substring(0,index))>w) index--;
                            v.addElement(word1.substring(0,index));
                            word1=word1.substring(index);
                            for (;f.stringWidth(word1)>w;word1=word1.substring(index)) {
                                index=word1.length();
                                while (f.stringWidth(word1.substring(0,index))>w) index--;
                                v.addElement(word1.substring(0,index));
                            }
                        }
                    } else {
                        // The word fits, so it joins the line and the next word is fetched.
                        if (sb.length()==0) sb.append(word1);
                        else sb.append(" "+word1);
                        j++;
                        // After the last word, the remaining line is emitted, or cut into
                        // width-fitting prefixes when it is too wide.
                        if (j==words.length) {
                            word2=sb.toString();
                            width2=f.stringWidth(word2);
                            if (width2<w) v.addElement(word2);
                            else {
                                int index=word2.length();
                                while (f.stringWidth(word2.substring(0,index))>w) index--;
                                v.addElement(word2.substring(0,index));
                                for (word1=word2.substring(index);f.stringWidth(word1)>w;word1=word1.substring(index)) {
                                    index=word1.length();
                                    while (f.stringWidth(word1.substring(0,index))>w) index--;
                                    v.addElement(word1.substring(0,index));
                                }
                            }
                            break;
                        }
                        word1=words[j];
                    }
                }
            } else v.addElement(paras[i]);
        }
        // The Vector's lines are copied into the String array used as items.
        String[] o=new String[v.size()];
        for (int i=0;i<v.size();i++) o[i]=(String)v.elementAt(i);
        return o;
    }
}
