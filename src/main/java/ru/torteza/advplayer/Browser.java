/*
 * Wraps one shared JavaFX WebView and its engine: callers get the lazily created instance,
 * register a Runnable, then load a path, and the Runnable runs each time the engine's load worker
 * reaches SUCCEEDED.
 */
package ru.torteza.advplayer;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.effect.BlendMode;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

/**
 * Класс для работы с Java FX WebView
 */
public class Browser {
	private static Browser instance;
	private WebView wv;
	private WebEngine we;
	private Runnable onLoadListener;

    /**
     * A WebView has to be created on the JavaFX application thread, so the first getInstance call
     * must happen there.
     */
    private Browser() {
    	wv = new WebView();
        we = wv.getEngine();
        we.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
                @Override
                public void changed(final ObservableValue ov, final Worker.State oldState, final Worker.State newState) {

					if (newState == Worker.State.SUCCEEDED) {
					    // Reading the field once means the null check and the call use the same
					    // listener even if it is replaced in between.
					    Runnable listener = onLoadListener;
					    if (listener != null) listener.run();
					}
                }
        });
    }

    /**
     * Synchronized so that concurrent first calls still build only one instance.
     */
    public static synchronized Browser getInstance() {
    	if(instance==null) {
    		instance = new Browser();
    	}
        return instance;
    }
    
    public void load(final String path) {
    	we.load(path);
    }
    
    public void setOnLoadListener(final Runnable onLoadListener) {
    	this.onLoadListener = onLoadListener;
    }
    
	public WebView getWebView() {
		return wv;
	}
    
    public void setBlendMode(final BlendMode bm) {
    	wv.setBlendMode(bm);
    }
}
