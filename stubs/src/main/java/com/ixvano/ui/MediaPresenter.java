/* Stand-in for the phone runtime: what plays media. */
package com.ixvano.ui;

public interface MediaPresenter {
}
