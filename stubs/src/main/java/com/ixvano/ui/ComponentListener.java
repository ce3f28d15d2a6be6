/* Stand-in for the phone runtime: told when a focused button or link is selected (type 1). */
package com.ixvano.ui;

public interface ComponentListener {
    void componentAction(Component c, int type, int param);
}
