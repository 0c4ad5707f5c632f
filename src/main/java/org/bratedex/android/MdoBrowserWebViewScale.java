package org.bratedex.android;

import android.webkit.WebView;

import java.util.function.ToDoubleFunction;

/** Reads the current scale of a WebView. */
public final class MdoBrowserWebViewScale implements ToDoubleFunction<Object> {
  @Override public double applyAsDouble(Object view) {
    return ((WebView) view).getScale();
  }
}
