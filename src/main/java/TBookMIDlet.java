/*
 * Runs an e-book reader on a MIDP phone. The book text, a settings header and an optional bitmap
 * font are read from resources in blocks, and pages are drawn off-screen into pageImage and shown
 * through a canvas. Settings and bookmarks are kept in a record store. The constructor picks a
 * canvas helper and starts a worker thread running run(); keyPressed, commandAction and paint
 * reach that thread through a single pending-action slot written by postAction and read by
 * takeAction. run() moves state from 0 through 1 and 2 (black, white, splash) to 3 (reading),
 * waiting each time until paint has drawn in that state, and state 100 ends it. Page turns hand
 * off between threads on pageImage's monitor, and forms share the choices, fields and gauges
 * arrays, so commandAction reads the controls built by the form now on screen.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Serves as the MIDlet, as the command listener of every form and canvas command, and as the
 * Runnable of the worker thread.
 */
public class TBookMIDlet extends 
 MIDlet implements CommandListener, Runnable {

    /**
     * Builds the display before the worker starts. A canvas helper is chosen by reflection, and
     * the plain TBookCanvas is the fallback. The worker is then started and ACTION_INIT is queued,
     * so book loading runs off the UI thread. If no helper can be built, a fatal error form is
     * shown and the constructor returns without starting the worker.
     */
    public TBookMIDlet() {
        try {
            // A missing splash image leaves splashImage null; paintSplash then draws only the
            // white background.
            splashImage = Image.createImage("/splash.png");
        } catch (Exception ex) {
        }
        hasBacklight = false;
        midp20 = false;
        try {
            // A profile string such as "MIDP-2.0" has "2" at index 5, so the test is true, while
            // "MIDP-1.0" gives -1. A null property throws, is caught, and leaves midp20 false.
            midp20 = System.getProperty("microedition.profiles").indexOf("2") > 0;
            // Class.forName throws rather than returning null when the class is absent, so
            // hasBacklight becomes true only when this device-control class loads.
            if (Class.forName("com.nokia.mid.ui.DeviceControl") != null) {
                hasBacklight = true;
            }
        } catch (Throwable ex) {
        }
        int step = 0;
        Class cls = null;
        
        display = Display.getDisplay(this);
        if (hasBacklight)
            try {
        	// Both helper classes are loaded by name and created with newInstance. Any failure,
        	// including a missing class, clears hasBacklight and drops to the plain canvas below.
        	if (midp20) {
        	    cls = Class.forName("TBookN2Canvas");
        	} else
        	    cls = Class.forName("TBookN1Canvas");
        	// step records how far initialisation got, for logState.
        	step = 1;
        	canvasInit = (TBookCanvasInit) cls.newInstance();
            } catch (Throwable err) {
        	logState(step, err);
                hasBacklight = false;
            }
        if (!hasBacklight)
            try {
        	step = 2;
                canvasInit = new TBookCanvas();
            } catch (Throwable e) {
            logState(step, e);
            // debugLog holds every logState entry so far, newest first.
            showFatalError(new String[] {"init display", debugLog});
            return;
            }

        // The helper gets this MIDlet before its canvas is fetched and made current.
        canvasInit.setMidlet(this);
        canvas = canvasInit.getCanvas();
        display.setCurrent(canvas);
        canvas.repaint();
        logState(5, null);
        
        // Both timers start at launch, so the first auto-scroll delay and backlight timeout count
        // from now.
        lastScrollTime = lastInputTime = System.currentTimeMillis();
        worker = new Thread(this);
        worker.start();
        // This is the first action the worker takes once its start-up states are done.
        postAction(ACTION_INIT, 0);
    }
    
    /**
     * Saves only once reading has begun (state 3). Setting state to 100 also makes the worker's
     * idle step return, and any exception is swallowed so the MIDlet can still be destroyed.
     */
    public void destroyApp(boolean force) {
        try {
            if (state == 3) {
                state = 100;
                if (position > 0) {
                    // exitmode true records the bookmark without showing the confirmation form;
                    // saveSettings follows below.
                    saveBookmark(true);
                }
                saveSettings();
            }
        } catch (Exception ex) {
        }
    }

    public void pauseApp() {
    }

    /**
     * Worker loop. It walks the start-up states, then repeatedly takes the pending action and
     * carries it out. REDRAW and INIT break out of the switch into the common redraw at actionArg
     * that follows it; every other case continues to the next pass. Any exception ends the thread
     * with a fatal error form.
     */
    public void run() {
        // Set false after the first failed setLight, so the helper is not called again for the
        // rest of the run.
        boolean lightControl = true;
	
        try {
	    sleep(200);
	    
            // Each state is set before waitForState, so paint, which copies state into lastState,
            // can confirm the screen has shown it. The wait gives up after 2 s (10 x 200 ms).
            state = 1; 
            waitForState(1);
            state = 2;
            waitForState(2);
            // worker is this thread, so the loop runs until a return or an exception.
            while (worker.isAlive()) {
        	int i = 0, action = takeAction();
        	switch (action) {
        	// takeAction returns ACTION_IDLE (0) when nothing was posted, so this branch acts as a
        	// 100 ms timer tick.
        	case ACTION_IDLE: // timer
        	    sleep(100);
        	    if (state == 100) {
        		return;
        	    }
        	    long currentTime = System.currentTimeMillis();
        	    // autoScrollDelay is in seconds; with 3, the page advances once more than 3000 ms
        	    // have passed since lastScrollTime. The canvasShown test keeps an open form from
        	    // being replaced, because a scroll calls refreshPage, which makes the canvas
        	    // current.
        	    if (autoScroll && canvasShown && lastScrollTime + autoScrollDelay * 1000 < currentTime) {
        		postAction(ACTION_SCROLL, 0);
        		lastScrollTime = currentTime;
        	    }
        
        	    
        	    // Without the backlight helper, or after a failure, the light is left as it is.
        	    if (!hasBacklight || !lightControl) continue;
        	    try {
        		int iLight = 0;
        		// Mode 1 is always on. Mode n >= 2 keeps the light on for 10 x (n - 1) s after the
        		// last input, so mode 3 gives 20000 ms. Auto-scroll keeps it on in every mode
        		// except 0, which keeps it off.
        		switch (backlightMode) {
        		case 0:
        			break;
        		case 1:
        			iLight = brightness;
        			break;
        		default:
        			if (autoScroll) {
        				iLight = brightness;
        			} else if (lastInputTime + (10000*(backlightMode-1)) >= currentTime) {
        				iLight = brightness;
        			}
        		}
        		// An iLight of 0 turns the light off; otherwise it is the brightness value (0-100)
        		// from the backlight form.
        		canvasInit.setLight(iLight);
       	    	} catch (Throwable e) {
                        lightControl = false;
                    }
        	    continue;
        	case ACTION_REDRAW:
        	    break;
        	case ACTION_SCROLL: // scroll page forward
        	    // refreshPage has already rendered the following page into pageImage and stored
        	    // its start and length, so a forward scroll only adopts those values and shows the
        	    // image.
        	    position = nextPosition;
        	    pageChars = nextPageChars;
        	    refreshPage();
        	    continue;
        	case ACTION_SCROLL_BACK:
        	    // At the start of the book the first page is laid out forward. Its length is then
        	    // subtracted and clamped, which leaves position at 0.
        	    if (position <= 0) {
        		position = 0;
        		pageChars = renderPage(pageImage.getGraphics(), position, true);
        	    } else {
        		// A backward render lays out the lines that end at position, so the char count it
        		// returns is the length of the previous page.
        		pageChars = renderPage(pageImage.getGraphics(), position, false);
        	    }
        	    position -= pageChars;
        	    if (position < 0) {
        		position = 0;
        	    }
        	    refreshPage();
        	    continue;
        	case ACTION_SEARCH:
        	    // search blocks this thread until a match, the end of the book or a cancel, and
        	    // moves the searching gauge as it goes.
        	    i = search(actionArg, searchText);
        	    if (i == -1) {
        		if (searchCancelled) {
        		    searchingForm.setTitle("Cancelled");
        		} else {
        		    searchingForm.setTitle("Not Found");
			    // Fills the gauge to show that the whole book was scanned.
			    gauges[0].setValue(bookSize - 1);
        		}
        		// Cancel gives way to Ok. Pressing Ok reaches the final ACTION_REFRESH in
        		// commandAction, which brings the page back.
        		searchingForm.removeCommand(cancelCmd);
        		searchingForm.addCommand(okCmd);
        		continue;
        	    }
        	    // A hit puts the matched character at the top of the page.
        	    position = i;
        	    pageChars = renderPage(pageImage.getGraphics(), position, true);
        	    refreshPage();
        	    continue;
        	case ACTION_REFRESH:
        	    refreshPage();
        	    continue;
        	case ACTION_RENDER: // render current page
        	    // Renders the current page into pageImage without showing it. show() posts this
        	    // when a form opens, so pageImage again holds this page, not the pre-rendered next
        	    // one, when the form closes and ACTION_REFRESH displays it.
        	    pageChars = renderPage(pageImage.getGraphics(), position, true);
        	    continue;
        	case ACTION_INIT: // initBook
        	    // initBook loads cfg.dat, the record store and the font while the splash stays up.
        	    initBook();
        	    // The splash stays for at most a further 1 s (10 x 100 ms); any key press cuts it
        	    // short.
        	    for (int n = 0; n < 10; n++) {
        		sleep(100);
        		if (anyKeySeen) {
        		    break;
        		}
        	    }
        	    
        	    // screenWidth and screenHeight were taken from the clip by paintSplash during
        	    // state 2.
        	    pageImage = Image.createImage(screenWidth, screenHeight);
        	    startTime = System.currentTimeMillis();
        	    
        	    // From state 3 on, paint draws through paintBuffer and keyPressed acts on keys.
        	    state = 3;
        	    splashImage = null;
        	    
        	    // Only devices with neither MIDP 2 nor the backlight helper get a Menu command on
        	    // the canvas; commandAction handles it.
        	    if (!midp20 && !hasBacklight) {
        		canvas.addCommand(menuCmd);
        		canvas.setCommandListener(this);
        	    }
          	    // The book opens at the newest bookmark, or at 0 when none was saved, through the
          	    // common redraw below.
          	    actionArg = bookmarkPos[0];
        	    break;
        	default:
        	    continue;
        	}
        	// redraw at the requested position (also used after init)
        	position = actionArg;
        	// A target at or past the end, such as bookSize + 1 from the navigator's last-page
        	// choice, lays out the last page backward from bookSize - 1. position then becomes
        	// that page's first character.
        	if (position >= bookSize) {
        	    position = bookSize - 1;
        	    pageChars = renderPage(pageImage.getGraphics(), position, false);
        	    position -= pageChars;
        	} else {
        	    pageChars = renderPage(pageImage.getGraphics(), position, true);
        	}
        	refreshPage();
            }
        } catch (Exception e) {
            showFatalError(new String[] {"run ", e.getClass().toString()});
        }
    }
    
    /**
     * Runs on the UI thread and is synchronized with postAction, takeAction and paint. Every key
     * counts as input for the backlight timeout and can end the splash wait, but keys act only in
     * state 3 with the page on screen. The first switch folds device keys into a small set: 8
     * opens the menu, '*' goes back, digits pick functions, and anything else turns the page
     * forward.
     */
    public synchronized void keyPressed(int keyCode, int gameAction) {
	lastInputTime = System.currentTimeMillis();
	anyKeySeen = true;
        if (state != 3) return;
        if (!canvasShown) return;

        
        switch (keyCode) {
        // These negative codes map to the menu marker 8 unless their game action is UP, which maps
        // to '*'.
        case -10:
        case -6:
        case -11:
        case -7:
        case -1:
            if (gameAction == Canvas.UP) {
                keyCode = Canvas.KEY_STAR;
            } else {
                keyCode = 8;
            }
            break;
        // Codes 21 and 22 open the menu on MIDP 2 and are ignored on MIDP 1.
        case 21:
        case 22:
            if (!midp20)
                return;
            keyCode = 8;
            break;
        case Canvas.KEY_NUM0:
        case Canvas.KEY_NUM1:
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM3:
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM5:
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM7:
        case Canvas.KEY_NUM8:
        case Canvas.KEY_NUM9:
        // Digits and '*' keep their own codes; '#' and all other keys fall to the game-action
        // mapping.
        case Canvas.KEY_STAR:
            break;
        default:
            // Game actions: UP and LEFT become '*', DOWN and RIGHT become '#', FIRE becomes 8.
            switch (gameAction) {
            case Canvas.UP:
                keyCode = Canvas.KEY_STAR;
                break;
            case Canvas.DOWN:
                keyCode = Canvas.KEY_POUND;
                break;
            case Canvas.FIRE:
                keyCode = 8;
                break;
            case Canvas.LEFT:
                keyCode = Canvas.KEY_STAR;
                break;
            case Canvas.RIGHT:
                keyCode = Canvas.KEY_POUND;
                break;
            default:
                break;
            }
            break;
        }
        switch (keyCode) {
        // keyCode 8 is only a menu marker set by the mappings above.
        case 8:
            showMenu();
            return;
        case Canvas.KEY_STAR:
            // Going back a page, showing the clock and searching all turn auto-scroll off.
            autoScroll = false;
            postAction(ACTION_SCROLL_BACK, 0);
            return;
        case Canvas.KEY_NUM0:
            autoScroll = false;
            showDateTime();
            return;
        case Canvas.KEY_NUM1:
            showAutoscroll();
            return;
        case Canvas.KEY_NUM2:
            showDisplaySetup();
            return;
        case Canvas.KEY_NUM3:
            showBacklight();
            return;
        case Canvas.KEY_NUM4:
            showNavigator();
            return;
        case Canvas.KEY_NUM5:
            saveBookmark(false);
            return;
        case Canvas.KEY_NUM6:
            showBookmarks();
            return;
        case Canvas.KEY_NUM7:
            // Cycles through 0 to 12 and wraps to 0 after 12. Values 1-12 pick a system font from
            // fontSizes, and 0 picks the bitmap font.
            fontType++;
            if (fontType > 12) {
                fontType = 0;
            }
            applyFont();
            // A REDRAW at the current position lays the page out again in the new font.
            postAction(ACTION_REDRAW, position);
            return;
        case Canvas.KEY_NUM8:
            autoScroll = false;
            showSearch();
            return;
        case Canvas.KEY_NUM9:
            // Search-again starts one char past the top of the page, so the match shown now is
            // skipped. Without saved search text the key does nothing.
            if (searchText != null && searchText.length() > 0) {
                autoScroll = false;
                postAction(ACTION_SEARCH, position+1);
                showSearching(position+1);
                return;
            }
            return;
        // '#', the mapped DOWN and RIGHT, and any unmapped key turn the page forward.
        default:
            autoScroll = false;
            postAction(ACTION_SCROLL, 0);
            return;
        }
    }

    /**
     * Handles commands from the canvas and from every form, telling forms apart by comparing d
     * with the field that holds each one. A branch that returns leaves the new screen up or lets
     * the worker redraw. A command with no returning branch, such as Cancel, Ok, or Apply on the
     * backlight or auto-scroll form, reaches the final ACTION_REFRESH, which puts the page back on
     * the canvas.
     */
    public void commandAction(Command c, Displayable d) {
	lastInputTime = System.currentTimeMillis();
        if (c == exitCmd) {
            destroyApp(true);
            notifyDestroyed();
        }
        if (c == menuCmd) {
            showMenu();
            return;
        }
        if (d == menuList) {
            // Commands that arrive within 400 ms of showMenu are dropped, so a select arriving
            // right after the list opens picks nothing.
            if (menuOpenedTime + 400 > System.currentTimeMillis()) {
        	return;
            }
            if (c != cancelCmd) {
                // The indexes follow the order of menuItems.
                switch (menuList.getSelectedIndex()) {
                case 0:
                    saveBookmark(false);
                    return;
                case 1:
                    showBookmarks();
                    return;
                case 2:
                    showNavigator();
                    return;
                case 3:
                    showSearch();
                    return;
                case 4:
                    showDisplaySetup();
                    return;
                case 5:
                    showBacklight();
                    return;
                case 6:
                    showAutoscroll();
                    return;
                case 7:
                    showDateTime();
                    return;
                case 8:
                    showInfo();
                   return;
                case 9:
                    showHelp();
                    return;
                case 10:
                    showAbout();
                    return;
                case 11:
                    destroyApp(true);
                    notifyDestroyed();
                    return;
                default:
                    break;
                }
            }
        }
        if (d == displayForm && c == applyCmd) {
            // These controls were built by showDisplaySetup, which last filled choices[0..3],
            // fields[0] and gauges[0..5].
            rotate = choices[0].isSelected(0);
            wordBreak = choices[1].isSelected(0);
            // The index 0-2 is stored as is; renderPage adds lineSpacing - 1, giving -1, 0 or +1
            // pixels between lines.
            lineSpacing = choices[2].getSelectedIndex();
            // The index 0-2 becomes -1, 0 or +1.
            charSpacing = choices[3].getSelectedIndex() - 1;
            try {
                // A blank or unparsable number leaves the font unchanged.
                fontType = Integer.parseInt(fields[0].getString());
                applyFont();
            } catch (Exception e) {
            }
            backR = gauges[0].getValue();
            backG = gauges[1].getValue();
            backB = gauges[2].getValue();
            fontR = gauges[3].getValue();
            fontG = gauges[4].getValue();
            fontB = gauges[5].getValue();
            
            saveSettings();
            
            postAction(ACTION_REDRAW, position);
            return;
        }
        if (d == backlightForm && c == applyCmd) {
            // The index 0-5 matches the six entries of showBacklight; run applies it on its next
            // tick.
            backlightMode = choices[0].getSelectedIndex();
            brightness = gauges[0].getValue();
            saveSettings();
        }
        if (d == navigatorForm && c == gotoCmd) {
            int i = 0;
            switch (choices[0].getSelectedIndex()) {
            case 0:
                postAction(ACTION_REDRAW, 0);
                return;
            case 1:
                // bookSize + 1 lies past the end, which run turns into the last page.
                postAction(ACTION_REDRAW, bookSize + 1);
                return;
            case 2:
                try {
                    i = Integer.parseInt(fields[0].getString());
                    // Any value of 100 or more becomes 101, so the target lands past the end and
                    // run shows the last page. With bookSize 8000, 50 gives 4000 and 100 gives
                    // 8080.
                    if (i >= 100) {
                        i = 101;
                    }
                } catch (Exception e) {
                    // Unparsable input goes to the start of the book.
                    i = 0;
                }
                postAction(ACTION_REDRAW, (i * bookSize) / 100);
                return;
            default:
                break;
            }
        }
        if (d == bookmarksForm && c == gotoCmd) {
            int i = choices[0].getSelectedIndex();
            if (i >= 0) {
        	// The list leaves out slots at position 0, so the index counts only the slots shown.
        	for (int n = 0; n <= i; n++) {
        	    if (bookmarkPos[n] <= 0) {
        		i++;
        	    }
        	}
        	postAction(ACTION_REDRAW, bookmarkPos[i]);
        	return;
            }
        }
        if (d == autoscrollForm && c == applyCmd) {
            autoScroll = choices[0].isSelected(0);
            int i = 0;
            try {
        	i = Integer.parseInt(fields[0].getString());
        	// A delay of zero or less, or one that does not parse, keeps the old value.
        	if (i < 1) {
        	    i = autoScrollDelay;
        	}
            } catch (Exception e) {
        	i = autoScrollDelay;
            }
            autoScrollDelay = i;
            saveSettings();
        }
        if (d == searchForm && c == applyCmd) {
            // choices[0] here is showSearch's group: item 0 is "from start" and item 1 is "match
            // case".
            searchText = fields[0].getString().trim();
            fromStart = choices[0].isSelected(0);
            matchCase = choices[0].isSelected(1);
            // Cleared before posting, so an earlier Cancel does not stop the new search at once.
            searchCancelled = false;
            if (fromStart) {
                postAction(ACTION_SEARCH, 0);
                showSearching(0);
            } else {
                postAction(ACTION_SEARCH, position);
                showSearching(position);
            }
            return;
        }
        if (d == searchingForm && c == cancelCmd) {
            // Only sets the flag. search sees it on its next char and returns -1, and the worker
            // then swaps Cancel for Ok.
            searchCancelled = true;
            return;
        }
        postAction(ACTION_REFRESH, 0);
    }

    /**
     * Puts an entry of the form step:midp20,hasBacklight,canvas in front of debugLog, with the
     * error class and message added when err is given. The whole log is printed to System.err each
     * time.
     */
    private void logState(int errState, Throwable err) {
        String debugStr = errState + ":" + midp20 + "," + hasBacklight + "," + canvas;
	if (err != null) {
	    debugStr += "," + err.getClass().getName() + " " + err.getMessage();
	}
        debugLog = debugStr + ";" + debugLog;
	System.err.println(debugLog);
    }

    // Decodes a string stored as XOR-masked shorts
    private String unmask(short[] data) {
        // Each element is XORed with its own index, so position i is unmasked with i, and the low
        // 16 bits become the char.
        char[] chars = new char[data.length];
        for (int i = 0; i < data.length; i++) {
            chars[i] = (char) ((data[i] ^ i) & 0xffff);
        }
        return new String(chars);
    }
    
    /**
     * Sets up commands, the shared control arrays, the block caches and default colours, then
     * reads the book header from /cfg.dat and overlays stored settings. Defaults come first, so a
     * short or missing cfg.dat leaves them in place. loadSettings uses the cfg.dat colours only as
     * fallbacks, and applyFont runs last so it sees the final fontType and rotate.
     */
    private void initBook() {
        cancelCmd = new Command("Cancel", Command.CANCEL, 90);
        applyCmd = new Command("Apply", Command.OK, 20);
        gotoCmd = new Command("GoTo", Command.OK, 20);
        selectCmd = new Command("Select", Command.OK, 20);
        okCmd = new Command("Ok", Command.CANCEL, 20);
        menuCmd = new Command("Menu", Command.HELP, 10);

        choices = new ChoiceGroup[10];
        fields = new TextField[10];
        gauges = new Gauge[10];
        // Five slots; index 0 holds the newest bookmark.
        bookmarkPos = new int[bookmarkSlots];
        bookmarkText = new String[bookmarkSlots];

	backR = 255;
	backG = 255;
	backB = 255;
        fontR = 0;
        fontG = 0;
        fontB = 0;
        fontType = 1;
        
        // One glyph list for each value of the low 4 bits of a char code.
        glyphs = new int[16][];
        
	// A four-slot cache of 4096-char book blocks. -1 marks an empty slot, since block numbers
	// start at 0.
	pageBlocks = new int[4];
	for (int i = 0; i < pageBlocks.length; i++) {
	    pageBlocks[i] = -1;
	}
	pageData = new char[4][0x1000];

	try {
	    // resourceStream and dataStream stay open after the header; readFontData closes them when
	    // it opens the first font block.
	    resourceStream = getClass().getResourceAsStream("/cfg.dat");
            dataStream = new DataInputStream(resourceStream);
            bookSize = dataStream.readInt();
            lineSpacing = dataStream.readInt();
            charSpacing = dataStream.readInt();
            wordBreak = dataStream.readInt() != 0;
            rotate = dataStream.readInt() != 0;
            backR = dataStream.readInt();
            backG = dataStream.readInt();
            backB = dataStream.readInt();
            fontR = dataStream.readInt();
            fontG = dataStream.readInt();
            fontB = dataStream.readInt();
            bookName = readString(dataStream);
            bookAuthor = readString(dataStream);
            bookNote = readString(dataStream);
            // The strings follow the 11 ints, each stored as a length and then that many chars
            // (see readString).
            version = readString(dataStream);
        } catch (Exception e) {
        }
        // A missing or empty cfg.dat leaves bookSize at 0, and it is replaced by 8000 because
        // several methods divide by bookSize.
        if (bookSize <= 0) {
            bookSize = 8000;
        }
        try {
            pointImage = Image.createImage("/point.png");
        } catch (Exception e) {
        }
        // The store must hold at least 40 records before load and setRecord use ids 1 to 29.
        ensureRecords(40);
        loadSettings();
        applyFont();
        // Counts this launch on top of the value loadSettings just read from record 26.
        openCount++;
        fromStart = true;
    }
    
    /**
     * Pushes the current page onto the front of the five bookmark slots with a short text preview,
     * dropping the oldest slot.
     */
    private void saveBookmark(boolean exitmode) {
        int savePos = position;
        // Positions within the last 100 chars are moved back so the preview has 100 chars to read;
        // in a book shorter than 100 chars the result is clamped to 0.
        if (bookSize - savePos < 100) {
            savePos = bookSize - 100;
        }
        if (savePos < 0) {
            savePos = 0;
        }
        // A position already held in any slot leaves the list unchanged.
        for (int i = bookmarkSlots-1; i >= 0; i--) {
            if (bookmarkPos[i] == savePos) {
                return;
            }
        }
        for (int i = bookmarkSlots-1; i > 0; i--) {
            bookmarkPos[i] = bookmarkPos[i - 1];
            bookmarkText[i] = bookmarkText[i - 1];
        }
        bookmarkPos[0] = savePos;
        int j = 0;
        char str[] = new char[50];
        str[j] = ' ';
        // Reads up to 100 chars, drops leading blanks and folds each run of control or space chars
        // into one space. For example, "\n  Call me" gives "Call me". Collection stops once the
        // buffer reaches 40 chars (50 - 10).
        for (int i = 0; i < 100; i++) {
            char ch = readChar(savePos+i);
            if (ch <= ' ') {
                if (j > 0 && str[j - 1] != ' ') {
                    str[j++] = ' ';
                }
            } else {
                str[j++] = ch;
            }
            if (j >= str.length - 10) {
                break;
            }
        }
        bookmarkText[0] = new String(str, 0, j);
        // At exit no form is shown, and the caller saves the settings.
        if (!exitmode) {
            saveSettings();
            currentForm = new Form("BookMark");
            currentForm.append(pointImage);
            currentForm.append(new StringItem("BookMark saved", null));
            show(currentForm, KIND_INFO);
        }
    }

    /**
     * Shows pageImage on the canvas and then pre-renders the following page into it. The worker
     * waits on pageImage's monitor until paintBuffer has drawn and called notify, so the image is
     * not changed before it reaches the screen. It returns the next page's length, also kept in
     * nextPageChars with its start in nextPosition.
     */
    private int refreshPage() {

        display.setCurrent(canvas);
        // Until ACTION_INIT has created the image there is nothing to show.
        if (pageImage == null) {
            return 0;
        }
        synchronized (pageImage) {
            try {
                // pageRequested tells paintBuffer that this repaint should copy the image;
                // paintBuffer clears it.
                pageRequested = true;
                canvas.repaint();
                pageImage.wait();
            } catch (Exception e) {
            }
        }
        // A manual page turn also restarts the auto-scroll delay.
        lastScrollTime = System.currentTimeMillis();
        canvasShown = true;

        Graphics surface = pageImage.getGraphics();
        nextPosition = position + pageChars;
        nextPageChars = renderPage(surface, nextPosition, true);
        return nextPageChars;
    }
    
    /**
     * Clears surface to the background colour, lays out one page of text at start, draws a
     * position bar, and returns how many chars the page covers. Forward mode fills lines from the
     * top starting at start. Backward mode fills lines from the bottom with the text that ends at
     * start, so its result is the length of the page before. Lines come from computeLineLength,
     * which also sets rtlLine for each line.
     */
    private int renderPage(Graphics surface, int start, boolean forward) {
	int currentPos = 0;
	int currentY = 0;
	
        long t = System.currentTimeMillis();
        surface.setColor(backR, backG, backB);
        surface.fillRect(0, 0, screenWidth, screenHeight);
        surface.setColor(fontR, fontG, fontB);
	currentPos = start;
	// Line pitch: lineSpacing 0, 1 or 2 gives lineHeight - 1, lineHeight or lineHeight + 1.
	int tmpLineHeight = lineHeight + (lineSpacing - 1);
        if (!rotate) {
            // With a screenHeight of 208 and a pitch of 13, a page holds 16 lines; leftover pixels
            // stay blank.
            int linesPerPage = screenHeight / tmpLineHeight;
            if (forward) {
                currentY = 0;
            } else {
                currentY = (linesPerPage -1)* tmpLineHeight;
            }
            for (int line = 0; line < linesPerPage; line++) {
                int fetchedLen = computeLineLength(currentPos, forward, screenWidth);
                // A length of zero means the end (or, backward, the start) of the book has been
                // reached.
                if (fetchedLen == 0) {
                    break;
		}
        	// Right-to-left lines start 4 px from the right edge and move left; others start at x
        	// 1.
        	int currentX = rtlLine?(screenWidth - 4):1;
        	// skip drops the blanks at the start of a line, so a wrapped line does not begin with
        	// a space.
        	boolean skip = true;
        	if (!forward) {
        	    // Going backward the line ends at currentPos, so its start is found by stepping
        	    // back its length before drawing.
        	    currentPos -= fetchedLen;
        	}
        	for (int i = 0; i < fetchedLen; i++) {
        	    char ch = readChar(currentPos + i);
        	    // A zero char is the padding past the last block's data, so the line stops there.
        	    if (ch == '\0') {
        		break;
        	    }
        	    if (!skip || !isWhitespace(ch)) {
        		if (rtlLine) {
        		    // For right-to-left text the pen moves left by the glyph width first, and the
        		    // glyph is drawn at its new left edge.
        		    currentX -= charWidth(ch) + charSpacing;
        		    drawGlyph(surface, currentX, currentY, ch);
        		} else {
        		    currentX += drawGlyph(surface, currentX, currentY, ch) + charSpacing;
        		}
        		skip = false;
        	    }
        	}
        	if (forward) {
        	    currentPos += fetchedLen;
        	    currentY += tmpLineHeight;
        	} else {
        	    currentY -= tmpLineHeight;
        	}
            }
            if (bookSize == 0) {
                surface.setColor(255, 0, 0);
                surface.fillRect(screenWidth - 1, 0, 1, screenHeight);
            } else {
            	// Split point of the bar. With currentPos 4000 of 8000 on a 208 px screen, the
            	// green part is 104 px. Forward mode measures at the page's end and backward mode
            	// at its start.
            	int offset = (currentPos * screenHeight) / bookSize;
                surface.setColor(0, 255, 0);// top
                surface.fillRect(screenWidth - 1, 0, 1, offset);
                surface.setColor(255, 0, 0);// base
                surface.fillRect(screenWidth - 1, offset, 1, screenHeight);

                surface.setColor(0, 0, 0);
                // A 2 x 4 black marker sits on the split point.
                surface.fillRect(screenWidth - 2, offset - 2, 2, 4);
            }
        } else {
	    // When rotated, text lines become columns. The line coordinate is an x value that starts
	    // at screenWidth and moves left, and the char pen moves down the screen height.
	    int linesPerPage = screenWidth / tmpLineHeight;
	    if (forward) {
		currentY = screenWidth;
	    } else {
		currentY = screenWidth - ((linesPerPage -1) * tmpLineHeight);
	    }
	    for (int line = 0; line < linesPerPage; line++) {
		int fetchedLen = computeLineLength(currentPos, forward, screenHeight);
		if (fetchedLen == 0) {
		    break;
		}
		int currentX = rtlLine ? (screenHeight - 4) : 1;
		boolean skip = true;
		if (!forward) {
		    currentPos -= fetchedLen;
		}
		for (int i = 0; i < fetchedLen; i++) {
		    char ch = readChar(currentPos + i);
		    if (ch == '\0') {
			break;
		    }
		    if (!skip || !isWhitespace(ch)) {
			if (rtlLine) {
			    currentX = (currentX - charWidth(ch)) - charSpacing;
			    // The arguments are swapped, so drawGlyph gets the line's x first and the pen
			    // position second.
			    drawGlyph(surface, currentY, currentX, ch);
			} else {
			    currentX = (currentX + drawGlyph(surface, currentY, currentX, ch)) + charSpacing;
			}
			skip = false;
		    }
		}
		if (forward) {
		    currentPos += fetchedLen;
		    currentY = currentY - tmpLineHeight;
		} else {
		    currentY = currentY + tmpLineHeight;
		}
	    }
	    if (bookSize == 0) {
		surface.setColor(255, 0, 0);
		surface.fillRect(0, screenHeight - 1, screenWidth, 1);
	    } else {
		// The rotated bar runs along the bottom row, green from the right edge inward.
		int offset = (currentPos * screenWidth) / bookSize;
		surface.setColor(0, 255, 0);
		surface.fillRect(screenWidth - offset, screenHeight - 1, offset, 1);
		surface.setColor(255, 0, 0);
		surface.fillRect(0, screenHeight - 1, screenWidth - offset, 1);
		surface.setColor(0, 0, 0);
		surface.fillRect((screenWidth - offset) - 2, screenHeight - 2, 4, 2);
	    }
	}

	// Forward, this is the number of chars consumed past start; backward, it is how far back from
	// start the page begins.
	if (forward) {
	    currentPos -= start;
	} else {
	    currentPos = start - currentPos;
	}
        // Keeps the largest page seen and the time it took, both shown by showInfo.
        if (currentPos > maxLetters) {
	    maxPaintMillis = (int)(System.currentTimeMillis() - t);
            maxLetters = currentPos;
        }
        return currentPos;
    }
    
    /**
     * helpItems holds label and text pairs, so i advances twice per entry while j counts the
     * pairs.
     */
    private void showHelp() {
        currentForm = new Form("Help");
        for (int i = 0, j = 0; j < helpItems.length / 2; j++) {
            currentForm.append(pointImage);
            currentForm.append(new StringItem(helpItems[i++], helpItems[i++] + "\n"));
        }
        show(currentForm, KIND_INFO);
    }
    
    /**
     * Fills choices[0..3], fields[0] and gauges[0..5], which commandAction reads back on Apply.
     * lineSpacing is used directly as the index, and charSpacing is shifted up by one.
     */
    private void showDisplaySetup() {
        displayForm = new Form("Display setup");
        choices[0] = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
        choices[0].append("Rotate", null);
        choices[0].setSelectedIndex(0, rotate);
        displayForm.append(choices[0]);
        choices[1] = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
        choices[1].append("Word wrap", null);
        choices[1].setSelectedIndex(0, wordBreak);
        displayForm.append(choices[1]);
        choices[2] = new ChoiceGroup("Line spacing", ChoiceGroup.EXCLUSIVE);
        choices[2].append("-1", null);
        choices[2].append("0", null);
        choices[2].append("+1", null);
        choices[2].setSelectedIndex(lineSpacing, true);
        displayForm.append(choices[2]);
        choices[3] = new ChoiceGroup("Char spacing", ChoiceGroup.EXCLUSIVE);
        choices[3].append("-1", null);
        choices[3].append("0", null);
        choices[3].append("+1", null);
        choices[3].setSelectedIndex(charSpacing + 1, true);
        displayForm.append(choices[3]);
        // Two digits allow 0-12. Any value outside 1-12 sends applyFont to its bitmap-font branch.
        fields[0] = new TextField("Font type (0-12)", Integer.toString(fontType), 2, TextField.NUMERIC);
        displayForm.append(fields[0]);
        // Each colour gauge is interactive with the range 0-255.
        gauges[0] = new Gauge("Back color (R)", true, 255, backR);
        displayForm.append(gauges[0]);
        gauges[1] = new Gauge("Back color (G)", true, 255, backG);
        displayForm.append(gauges[1]);
        gauges[2] = new Gauge("Back color (B)", true, 255, backB);
        displayForm.append(gauges[2]);
        gauges[3] = new Gauge("Font color (R)", true, 255, fontR);
        displayForm.append(gauges[3]);
        gauges[4] = new Gauge("Font color (G)", true, 255, fontG);
        displayForm.append(gauges[4]);
        gauges[5] = new Gauge("Font color (B)", true, 255, fontB);
        displayForm.append(gauges[5]);
        show(displayForm, KIND_OPTIONS);
    }

    /**
     * Calendar months are 0-based, hence the + 1; the date reads dd.mm.yyyy and the time hh:mm:ss.
     */
    private void showDateTime() {
        Calendar c = Calendar.getInstance();

        currentForm = new Form("Date and Time");
	c.setTime(new Date());
        String s = twoDigits(c.get(Calendar.DAY_OF_MONTH)) + "." + twoDigits(c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR);
	currentForm.append(new StringItem("Date: ", s + "\n"));
        s = twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE)) + ":" + twoDigits(c.get(Calendar.SECOND));
        currentForm.append(new StringItem("Time: ", s + "\n"));
        currentForm.append(pointImage);
	currentForm.append(new StringItem("Total reading time: ", readingTime() + "\n"));
	currentForm.append(new StringItem("Book was opened: ", openCount + " time(s)\n"));
        show(currentForm, KIND_INFO);
    }

    /**
     * Preselects the percent option filled with the current position; 2000 of 8000 shows 25.
     */
    private void showNavigator() {
        navigatorForm = new Form("Navigator");
        choices[0] = new ChoiceGroup("Go to", ChoiceGroup.EXCLUSIVE);
        choices[0].append("First page", null);
        choices[0].append("Last page", null);
        choices[0].append("Position (%)", null);
        choices[0].setSelectedIndex(2, true);
        navigatorForm.append(choices[0]);
        fields[0] = new TextField(null, Integer.toString((position * 100) / bookSize), 5, TextField.NUMERIC);
        navigatorForm.append(fields[0]);
        navigatorForm.addCommand(gotoCmd);
        navigatorForm.addCommand(cancelCmd);
        show(navigatorForm, 0);
    }
    
    /**
     * The gauge spans chars 0 to bookSize - 1 and starts at the search start; search moves it
     * every 1024 chars. show() is passed 0, so Cancel is the only command.
     */
    private void showSearching(int startPos) {
	searchingForm = new Form("Searching for");
	gauges[0] = new Gauge(searchText, false, bookSize - 1, startPos);
	searchingForm.append(gauges[0]);
	searchingForm.addCommand(cancelCmd);
	show(searchingForm, 0);
    }

    /**
     * Prefills the last search text and options; Apply goes to the searchForm branch of
     * commandAction.
     */
    private void showSearch() {
	searchForm = new Form("Search");
	fields[0] = new TextField("Find Text", searchText, 40, TextField.ANY);
	searchForm.append(fields[0]);
	choices[0] = new ChoiceGroup("Search options", ChoiceGroup.MULTIPLE);
	choices[0].append("From start of book", null);
	choices[0].append("Match case", null);
	choices[0].setSelectedIndex(0, fromStart);
	choices[0].setSelectedIndex(1, matchCase);
	searchForm.append(choices[0]);
	show(searchForm, KIND_OPTIONS);
    }

    /**
     * Returns the index of the first match of str at or after startPos. It returns -1 when str is
     * empty, when nothing matches, or when searchCancelled is set. Without matchCase, both the
     * pattern and each book char are lower-cased before comparing. It runs on the worker thread
     * and reads chars through readChar's block cache.
     */
    private int search(int startPos, String str) {
	if (str == null || str.length() <= 0) {
	    return -1;
	}
	try {
	    // A short pause before scanning; interruption is ignored.
	    Thread.sleep(200);
	} catch (Exception ex) {
	}
	boolean matched;
	if (!matchCase) {
	    str = str.toLowerCase();
	}
	char find = str.charAt(0);
	int cnt = 0, strLen = str.length();
	for (int i = startPos; i < bookSize; i++) {
	    char current = readChar(i);
	    if (!matchCase) {
		current = Character.toLowerCase(current);
	    }
	    if (current == find) {
		matched = true;
		// When fewer chars remain than the pattern needs, no later match is possible, so the scan
		// ends here.
		if (strLen > bookSize - i) {
		    return -1;
		}
		for (int j = 1; j < strLen; j++) {
		    char next = readChar(i + j);
		    if (!matchCase) {
			next = Character.toLowerCase(next);
		    }
		    if (next != str.charAt(j)) {
			matched = false;
			break;
		    }
		}
		if (matched) {
		    return i;
		}
	    }
	    cnt++;
	    // The gauge is updated once per 1024 chars scanned, when cnt & 0x3FF wraps to 0.
	    if ((cnt & 0x3FF) == 0) {
		gauges[0].setValue(i);
	    }
	    if (searchCancelled) {
		return -1;
	    }
	}
	return -1;
    }

    /**
     * Writes records in the fixed order that loadSettings reads back: 1 holds the open count, 2-11
     * the bookmark position and text pairs, and 12-29 backlight, display, colour, auto-scroll,
     * count, reading time, search text and font type. Each value is stored as a string through
     * save(int, String).
     */
    private void saveSettings() {
	int bookNum = 1;

	int currentRec = bookNum++;
	save(currentRec, openCount + 1);
	for (int i = 0; i < bookmarkSlots; i++) {
	    save(bookNum++, bookmarkPos[i]);
	    save(bookNum++, bookmarkText[i]);
	}
	save(bookNum++, backlightMode);
	save(bookNum++, brightness);
        save(bookNum++, rotate);
        save(bookNum++, wordBreak);
        save(bookNum++, lineSpacing);
        save(bookNum++, charSpacing);
        save(bookNum++, backR);
        save(bookNum++, backG);
        save(bookNum++, backB);
        save(bookNum++, fontR);
        save(bookNum++, fontG);
        save(bookNum++, fontB);
        save(bookNum++, autoScroll);
	save(bookNum++, autoScrollDelay);
	save(bookNum++, openCount);
	// readSeconds and startTime are not changed here, so repeated saves in one session do not
	// count the same time twice.
	save(bookNum++, readSeconds + (int)((System.currentTimeMillis() - startTime) / 1000));
	save(bookNum++, searchText);
        save(bookNum++, fontType);
    }

    /**
     * Reads the records in saveSettings' order, and each getter returns its default when the
     * record is empty or unreadable. Records 1 and 26 both set openCount, and the value from
     * record 26 is the one kept.
     */
    private void loadSettings() {
	int bookNum = 1;
	openCount = load(bookNum++, 0);
	for (int i = 0; i < bookmarkSlots; i++) {
	    bookmarkPos[i] = load(bookNum++, 0);
	    bookmarkText[i] = load(bookNum++, "");
	}
	backlightMode = load(bookNum++, 1);
	brightness = load(bookNum++, 100);
	rotate = load(bookNum++, false);
        wordBreak = load(bookNum++, true);
	lineSpacing = load(bookNum++, 1);
	charSpacing = load(bookNum++, 0);
	backR = load(bookNum++, backR);
	backG = load(bookNum++, backG);
	backB = load(bookNum++, backB);
	fontR = load(bookNum++, fontR);
	fontG = load(bookNum++, fontG);
	fontB = load(bookNum++, fontB);
	autoScroll = load(bookNum++, false);
	autoScrollDelay = load(bookNum++, 3);
	openCount = load(bookNum++, 0);
	readSeconds = load(bookNum++, 0);
	// An empty stored text gives null, the same value that save writes as "\0".
	searchText = load(bookNum++, null);
	fontType = load(bookNum++, 0);
    }

    /**
     * Opens or creates the "book" store and appends empty records until it holds count of them.
     * setRecord fails on ids that do not exist yet, so this must run before any save. Record ids
     * start at 1, so 40 records cover ids 1-40.
     */
    private void ensureRecords(int count) {
        try {
	    recordStore = RecordStore.openRecordStore("book", true);
	    int recordsLen = recordStore.getNumRecords();
	    if (recordsLen < count) {
	        for (int i = recordsLen; i < count; i++) {
	            // An id of -1 appends. null is stored as a single '\0' char, which load treats as
	            // empty.
	            save(-1, null);
	        }
	    }
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Booleans are stored as 0 or 1. The default 3 comes back for a missing record and leads to
     * def.
     */
    private boolean load(int bookNum, boolean def) {
        switch (load(bookNum, 3)) {
        case 0:
            return false;

        case 1:
            return true;
        }
        return def;
    }

    /**
     * Parses the stored string; a missing or non-numeric record gives def.
     */
    private int load(int bookNum, int def) {
        try {
            return Integer.parseInt(load(bookNum, Integer.toString(def)));
        } catch (Exception e) {
        }
        return def;
    }

    /**
     * Records hold each char as two bytes, high byte first, so "12" is stored as 00 31 00 32. An
     * odd trailing byte is ignored.
     */
    private String load(int bookNum, String def) {
        try {
            byte rec[] = recordStore.getRecord(bookNum);
            if (rec == null || rec.length < 1) {
                return def;
            }
            int strLen = rec.length >> 1;
            char str[] = new char[strLen];
            for (int i = 0; i < strLen; i++) {
                str[i] = (char)(((rec[i<<1]&0xFF)<<8) | (rec[(i<<1)+1]&0xFF));
            }
            // A lone '\0' is the placeholder written for null.
            if (strLen == 1 && str[0] == '\0') {
        	return def;
            }
            return new String(str);
        } catch (RecordStoreException ex) {
            return def;
        }
    }
    
    /**
     * Encodes value as big-endian char pairs matching load. A bookNum below 0 appends a new
     * record; otherwise that id is overwritten. Store errors are ignored.
     */
    private void save(int bookNum, String value) {
        try {
	    if (value == null)
	        value = "\0";
	    int strLen = value.length(), offset;
	    byte[] str = new byte[strLen<<1];
	    for (int i = 0; i < strLen; i++) {
		char ch = value.charAt(i);
		offset = i << 1;
		str[offset] = (byte)((ch>>8)&0xFF);
		str[offset+1] = (byte)((ch)&0xFF);
	    }
	    if (bookNum < 0) {
		recordStore.addRecord(str, 0, str.length);
	    } else {
		recordStore.setRecord(bookNum, str, 0, str.length);
	    }
        } catch (RecordStoreException ex) {
        }
    }
    
    private void save(int bookNum, int value) {
        save(bookNum, Integer.toString(value));
    }

    /**
     * true is stored as "1" and false as "0".
     */
    private void save(int bookNum, boolean value) {
        if (value) {
            save(bookNum, 1);
            return;
        } else {
            save(bookNum, 0);
            return;
        }
    }
    
    /**
     * Total seconds formatted as HH:MM:SS, so 3725 s gives 01:02:05. Hours are not wrapped at 24.
     */
    private String readingTime() {
	int secs = readSeconds + (int)((System.currentTimeMillis() - startTime) / 1000);
	String s = twoDigits(secs / 3600) + ":";
	secs = secs % 3600;
	s += twoDigits(secs / 60) + ":";
	secs = secs % 60;
	s += twoDigits(secs);
        return s;
    }
    
    private void showAbout() {
        currentForm = new Form("About");
        currentForm.append(new StringItem("Published By: ", "Sample Books\nSample Park, Example City.\nwww.books.example\ninfo@books.example\n"));
        show(currentForm, KIND_INFO);
    }

    // Info
    private void showInfo() {
	// The percent read uses integer division. The rate uses renderPage's maxLetters and
	// maxPaintMillis and is left out while no paint has taken a measurable time, which also avoids
	// dividing by zero.
	String s;
        currentForm = new Form("Information");
        currentForm.append(pointImage);
        currentForm.append(new StringItem("Book details: ", bookName + "  \n"));
        currentForm.append(pointImage);
        currentForm.append(new StringItem("Published By: ", "Sample Books\nSample Park, Example City.\nwww.books.example\ninfo@books.example\n"));
        currentForm.append(pointImage);
        currentForm.append(new StringItem("Book statistics:  ",
        	"Size " + bookSize + " byte(s), readed " + ((position * 100)/bookSize) 
        	+ "%, total reading time " 
        	+ readingTime() + ", book was opend " + openCount 
        	+ " time(s)  \n"));
        currentForm.append(pointImage);
        s = "Max paint time " + maxPaintMillis + " ms, max letters in screen " + maxLetters;
        if (maxPaintMillis != 0) {
            s += ", perfomance " + ((maxLetters * 1000) / maxPaintMillis) + " letters/sec";
        }
        currentForm.append(new StringItem("Statistics: ", s));
        show(currentForm, KIND_INFO);
    }
    
    // Backlight
    private void showBacklight() {
	// Without the backlight helper only an info form is shown. The six choices match backlightMode
	// 0-5 as run reads it.
	if (hasBacklight) {
            backlightForm = new Form("BackLight setup");
            choices[0] = new ChoiceGroup("BackLight", ChoiceGroup.EXCLUSIVE);
            choices[0].append("Always off", null);
            choices[0].append("Always on", null);
            choices[0].append("10 sec", null);
            choices[0].append("20 sec", null);
            choices[0].append("30 sec", null);
            choices[0].append("40 sec", null);
            choices[0].setSelectedIndex(backlightMode, true);
            backlightForm.append(choices[0]);
            gauges[0] = new Gauge("Brightness (1-100%)", true, 100, brightness);
            backlightForm.append(gauges[0]);

            show(backlightForm, KIND_OPTIONS);
        } else {
            currentForm = new Form("BackLight setup");
            currentForm.append(new StringItem("Backlight control works on Nokia phones only", " "));
            show(currentForm, KIND_INFO);
        }
    }
    
    /**
     * The delay field is in seconds, up to four digits; Apply stores it only when it parses to 1
     * or more.
     */
    private void showAutoscroll() {
        autoscrollForm = new Form("Autoscrolling");
        choices[0] = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
        choices[0].append("Autoscrolling", null);
        choices[0].setSelectedIndex(0, autoScroll);
        autoscrollForm.append(choices[0]);
        fields[0] = new TextField("Delay", Integer.toString(autoScrollDelay), 4, TextField.NUMERIC);
        autoscrollForm.append(fields[0]);
        show(autoscrollForm, KIND_OPTIONS);
    }
    
    /**
     * Builds the list from menuItems on each call. setSelectCommand exists only from MIDP 2, so it
     * is called only there. menuOpenedTime is taken after show() for the 400 ms guard in
     * commandAction.
     */
    private void showMenu() {
        menuList = new List("Menu", List.IMPLICIT);
        for (int i = 0; i < menuItems.length; i++) {
            menuList.append(menuItems[i], null);
        }

        menuList.addCommand(selectCmd);
        menuList.addCommand(cancelCmd);
        if (midp20) {
            menuList.setSelectCommand(selectCmd);
        }
        show(menuList, 0);
	menuOpenedTime = System.currentTimeMillis();
    }
    // BookMarks
    private void showBookmarks() {
        // Lists only slots with a position above 0, as a percent plus preview text, so list
        // indexes skip empty slots. GoTo is added only when at least one slot is shown.
        int use = 0;
        bookmarksForm = new Form("BookMarks");
        choices[0] = new ChoiceGroup("Saved bookmarks", ChoiceGroup.EXCLUSIVE);
        for (int i = 0; i < bookmarkSlots; i++) {
            if (bookmarkPos[i] > 0) {
        	choices[0].append((bookmarkPos[i] * 100) / bookSize + "%, " + bookmarkText[i], null);
        	use++;
            }
        }
        if (use > 0) {
            choices[0].setSelectedIndex(0, true);
        }
        bookmarksForm.append(choices[0]);
        if (use > 0) {
            bookmarksForm.addCommand(gotoCmd);
        }
        bookmarksForm.addCommand(cancelCmd);

        show(bookmarksForm, 0);
    }

    /**
     * Adds the commands chosen by cmdLayout (0 adds none, KIND_OPTIONS adds Apply and Cancel,
     * KIND_INFO adds Ok), registers this MIDlet as listener and displays d. canvasShown becomes
     * false, which stops key handling and auto-scroll until refreshPage runs. searchingForm skips
     * ACTION_RENDER because the single action slot already holds ACTION_SEARCH, and posting would
     * overwrite it.
     */
    private void show(Displayable d, int cmdLayout) {
        switch (cmdLayout) {
        case 0:
            break;

        case KIND_OPTIONS:
            d.addCommand(applyCmd);
            d.addCommand(cancelCmd);
            break;

        case KIND_INFO:
            d.addCommand(okCmd);
            break;
        }
        d.setCommandListener(this);
        canvasShown = false;
        display.setCurrent(d);
        if (d != searchingForm)
            postAction(ACTION_RENDER, 0);
    }

    /**
     * Used from the constructor, the worker and paint. Each string becomes one item, and Exit
     * leads commandAction to destroyApp and notifyDestroyed.
     */
    public void showFatalError(String debuglog[]) {
        currentForm = new Form("Fatal error");
        if (debuglog != null) {
            for (int i = 0; i < debuglog.length; i++) {
                currentForm.append(debuglog[i]);
            }
        }
        exitCmd = new Command("Exit", Command.EXIT, 10);
        currentForm.addCommand(exitCmd);
        currentForm.setCommandListener(this);
        canvasShown = false;
        display.setCurrent(currentForm);
    }

    /**
     * Measures how many chars starting at pos fit on one line of width px, keeping 4 px as margin,
     * and sets rtlLine if any scanned char is right-to-left. Forward, it stops after a newline,
     * which is counted, or at the first char that reaches the width. With wordBreak it cuts after
     * the last break char instead: pos 100, a space at 130 and the width reached at 140 give 31.
     * Backward, it counts back from pos the same way and returns how far back the line starts, or
     * pos when it reaches the book start.
     */
    private int computeLineLength(int pos, boolean forward, int width) {
        int bookPos = pos;
        // lineEnd begins at 1, the same x at which renderPage starts a left-to-right line.
        int lineEnd = 1;
        int pageLineWidth = width - 4;
        int lastSpace = -1;
        rtlLine = false;
        if (forward) {
            for (; bookPos < bookSize; bookPos++) {
                char ch = readChar(bookPos);
    	    	rtlLine |= isRtl(ch);
                if (isNewline(ch)) {
                    return (bookPos - pos) + 1;
                }
                if (isBreak(ch)) {
                    lastSpace = bookPos;
                }
                lineEnd += charWidth(ch) + charSpacing;
		if (lineEnd < pageLineWidth)
		    continue;
                if (wordBreak) {
                	return lastSpace <= pos ? bookPos - pos : (lastSpace - pos) + 1;
                }
                return bookPos - pos;
            }

    	    // The last line of the book takes all remaining chars.
    	    return bookSize - pos;
        }
        for (; bookPos >= 0; bookPos--) {
            char ch = readChar(bookPos);
    	    rtlLine |= isRtl(ch);
            if (isNewline(ch)) {
                if (bookPos != pos) {
                    return pos - bookPos;
                }
            } else if (isBreak(ch)) {
                lastSpace = bookPos;
            }
            lineEnd += charWidth(ch) + charSpacing;
	    if (lineEnd < pageLineWidth)
		continue;
            if (wordBreak) {
                    // When a break char was seen, the line starts at the first non-break char
                    // between it and pos, so blanks at the cut stay with the line above.
                    if (lastSpace >= bookPos) {
                        for (int i = lastSpace; i < pos; i++) {
                            if (!isBreak(readChar(i))) {
                                return pos - i;
                            }
                        }
                        return pos - bookPos;
                    }
                    return pos - bookPos;
            }
            return pos - bookPos;
        }
        return pos;
    }
    
    /**
     * Pads 0-9 with a leading zero: 7 gives "07". Larger values are unchanged.
     */
    private String twoDigits(int value) {
	return (value < 10 ? "0" : "") + Integer.toString(value);
    }

    private void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
    }

    /**
     * Polls up to 10 times, 200 ms apart, for paint to record waitedState in lastState, asking for
     * a repaint each time. After 2 s it returns anyway.
     */
    private void waitForState(int waitedState) {
        for (int i = 0; i < 10; i++) {
            if (lastState == waitedState) {
        	return;
            }
            canvas.repaint();
            sleep(200);
        }
    }

    /**
     * Returns the char at bookPos from a direct-mapped cache of four 4096-char blocks read from
     * /book<n>.dat. Block n = bookPos >> 12 lives in slot n & 3. For example, 10000 is block 2,
     * slot 2, offset 1808, and block 6 would evict it. The file is read as big-endian chars, and a
     * short file is padded with 0.
     */
    private char readChar(int bookPos) {
	int block = bookPos >> 12;
	int slot = block & 3;
	if (pageBlocks[slot] != block) {
	    pageBlocks[slot] = block;
	    try {
	    	int charsRead = 0;
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/book" + block + ".dat"));
		try {
		    for (int i = 0; i < 0x1000; i++) {
			pageData[slot][charsRead++] = dis.readChar();
		    }
		} catch (EOFException eof) {
		}
		for (int i = charsRead; i < 0x1000; i++) {
		    pageData[slot][i] = 0;
		}
		dis.close();
	    } catch (Exception e) {
	    	System.out.println("data io error: " + e.getMessage());
	    }
	}
	return pageData[slot][bookPos & 0xFFF];
    }

    
    // Glyph table entries: char code, width, then one column bitmask per pixel of width
    private int charWidth(char ch) {
	if (useSystemFont) {
	    return font.charWidth(ch);
	}
	// Entries are searched in the char's bucket. The i++ in the test moves from the code to the
	// width, and the step adds width + 1 to reach the next code, so an entry of width 5 at index 0
	// puts the next code at index 7. Unknown chars have width 0.
	int bucket = ch & 0xF;
	for (int i = 0; i < glyphs[bucket].length; i = i + glyphs[bucket][i] + 1) {
	    if (glyphs[bucket][i++] == ch) {
		return glyphs[bucket][i];
	    }
	}
	    
	return 0;
    }

    /**
     * Draws ch with its top at currentY and its left at currentX and returns its width; control
     * chars below 32 draw nothing. Bitmap glyphs are stored column by column with bit 0 as the top
     * row, and each run of set bits is filled as one rect. A column mask of 0b0110 becomes a 1 x 2
     * rect at rows 1-2.
     */
    private int drawGlyph(Graphics surface, int currentX, int currentY, char ch) {
	if (ch < 32) {
	    return 0;
	}
	if (useSystemFont) {
	    surface.setFont(font);
	    surface.drawChar(ch, currentX, currentY, Graphics.TOP | Graphics.LEFT);
	    return font.charWidth(ch);
	}

    	int i = 0, charWidth = 0;

    	int bucket = ch & 0xF;
    	for (; i < glyphs[bucket].length; i = i + glyphs[bucket][i] + 1) {
    	    if (glyphs[bucket][i++] == ch) {
    		charWidth = glyphs[bucket][i++];
    		break;
    	    }
    	}
    	// Chars missing from the table, or of zero width, draw nothing.
    	if (charWidth <= 0) {
    	    return charWidth;
    	}
    	if (!rotate) {
    	        for (int xPos = 0; xPos < charWidth; xPos++) {
        	    int charBits = glyphs[bucket][i++];
        	    int charx = 0;
        	    for (int yPos = 0; yPos < lineHeight; yPos++) {
        		if ((charBits & 1) != 0) {
        		    charx++;
        		} else if (charx != 0) {
        		    surface.fillRect(currentX + xPos, (currentY - charx) + yPos, 1, charx);
        		    charx = 0;
        		}
        		charBits = charBits >> 1;
        	    }
        
        	    // A run that reaches the last row is flushed after the loop.
        	    if (charx != 0) {
        		surface.fillRect(currentX + xPos, (currentY - charx) + lineHeight, 1, charx);
        	    }
        	}
        	return charWidth;
    	    }
    
	    // When rotated, each stored column becomes a row going down from currentY, and bit rows
	    // run leftward from currentX.
	    for (int xPos = 0; xPos < charWidth;) {
		int charBits = glyphs[bucket][i++];
		int charx = 0;
		for (int yPos = 0; yPos < lineHeight; yPos++) {
		    if ((charBits & 1) != 0) {
			charx++;
		    } else if (charx != 0) {
			surface.fillRect(currentX - yPos, currentY + xPos, charx, 1);
			charx = 0;
		    }
		    charBits >>= 1;
		}
    
		if (charx != 0) {
		    surface.fillRect(currentX - lineHeight, currentY + xPos, charx, 1);
		}
		xPos ++;
	    }
	    return charWidth;
	}

    /**
     * fontType 1-12 picks a system font when text is not rotated; rotated text and any other
     * fontType use the bitmap font from the font blocks. If that font cannot be read, fontType
     * becomes 1 and rotate false, and the call repeats. The repeat then takes the system branch,
     * so the recursion ends after one level.
     */
    private void applyFont() {
	if (fontType >= 1 && fontType <= 12 && !rotate) {
	    // Each fontType owns three entries of fontSizes; type 4 starts at index 9, giving system,
	    // bold, medium.
	    int start = (fontType - 1) * 3;
	    font = Font.getFont(fontSizes[start], fontSizes[start+1], fontSizes[start+2]);
	    lineHeight = font.getHeight();
	    useSystemFont = true;
	} else {
	    useSystemFont = false;
	    try {
		// Font data is a stream of ints: the line height, then, for each of the 16 buckets, its
		// length followed by its entries.
		lineHeight = readFontData(0);
		for (int bucket = 0; bucket < 16; bucket++) {
		    int bucketSize = readFontData(1);
		    glyphs[bucket] = new int[bucketSize];
		    for (int i = 0; i < bucketSize; i++) {
			glyphs[bucket][i] = readFontData(1);
		    }
		}
		// Mode 2 closes the stream.
		readFontData(2);
	    } catch (Throwable e) {
		fontType = 1;
		rotate = false;
		applyFont();
	    }
	}
    }
    
    // mode 0: restart and read first value, 1: read next value, other: close
    private int readFontData(int mode) throws IOException {
	switch (mode) {
	case 0:
	    fontPos = 0;
	    fontBlock = -1;
	    break;
	case 1:
	    break;
	default:
	    dataStream.close();
	    return -1;
	}
	// Font ints are split into files of 2048 each, and fontPos counts the ints read so far.
	// fontPos 2048 opens /font1.dat.
	int block = fontPos >> 11;
	if (block != fontBlock) {
	    fontBlock = block;
	    // The stream before, of cfg.dat or of the last block, is closed first.
	    if (resourceStream != null) {
		resourceStream.close();
	    }
	    resourceStream = getClass().getResourceAsStream("/font" + block + ".dat");
	    dataStream = new DataInputStream(resourceStream);
	}
	fontPos++;
	return dataStream.readInt();
    }

    /**
     * Reads a length-prefixed string: an int count, then that many big-endian chars.
     */
    private String readString(DataInputStream dis) throws IOException {
    	    int strLen = dis.readInt();
    	    char str[] = new char[strLen];
    	    for (int i = 0; i < strLen; i++) {
    		str[i] = dis.readChar();
    	    }
    	    return new String(str);
	}
	
    private boolean isVisible(char ch) {
	return ch > ' ';
    }

    private boolean isBreak(char ch) {
	// The period, the comma and all control and space characters are places where a
	// line may wrap.
	return ch == '.' || ch == ',' || ch <= ' ';
    }
    
    private boolean isNewline(char ch) {
	return ch == '\n';
    }

    /**
     * Covers 0x0590-0x07FF, the Hebrew, Arabic, Syriac and Thaana blocks.
     */
    private boolean isRtl(char ch) {
	return ch >= 0x0590 && ch <= 0x7FF;
    }

    private boolean isWhitespace(char ch) {
	return ch <= ' ';
    }

    /**
     * A single slot: a new post replaces one not yet taken, so only the latest request is carried
     * out.
     */
    private synchronized void postAction(int code, int arg) {
	pendingAction = code;
	pendingArg = arg;
    }
    
    /**
     * Moves the pending action into action and actionArg and clears the slot to ACTION_IDLE (0).
     */
    private synchronized int takeAction() {
        action = pendingAction;
        actionArg = pendingArg;
        pendingAction = 0;
        return action;
    }
    
    /**
     * Draws according to state: black in 0, white in 1, the splash in 2, and pageImage from 3 on.
     * On MIDP 2, state 1 first calls the helper's setScreenMode(true). lastState is set after
     * drawing, so waitForState knows the screen has reached that state.
     */
    public synchronized void paint(Graphics g) {
	try {
	    switch (state) {
	    case 0:
		paintSolid(g, 0);
	    	break;		
	    case 1:
	        if (midp20)
        	    canvasInit.setScreenMode(true);
		paintSolid(g, 0xFFFFFF);
		break;
	    case 2:
		paintSplash(g);
		break;
	    default:
		paintBuffer(g);
		break;
	    }
	    lastState = state;
	} catch (Exception e) {
	    showFatalError(new String[] { "paint ", e.getClass().toString()});
	}
    }

    /**
     * Takes the screen size from the clip; a height of 144 is replaced by 208.
     */
    private void paintSplash(Graphics g) {
	screenWidth = g.getClipWidth();
	screenHeight = g.getClipHeight();
	if (screenHeight == 144) {
	    screenHeight = 208;
	}

	g.setColor(0xFFFFFF);
	g.fillRect(0, 0, screenWidth, screenHeight);
	if (splashImage != null) {
	    g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) >> 1, (screenHeight - splashImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
	}
    }

    private void paintSolid(Graphics g, int rgb) {
	screenWidth = g.getClipWidth();
	screenHeight = g.getClipHeight();
	g.setColor(rgb);
	g.fillRect(0, 0, screenWidth, screenHeight);
    }
    
    /**
     * Copies pageImage only when refreshPage asked for it. The notify runs on every call, even
     * when nothing was requested, so a waiting worker is released.
     */
    private void paintBuffer(Graphics g) {
	if (pageImage == null) {
	    return;
	}
	synchronized (pageImage) {
	    if (pageRequested) {
		g.drawImage(pageImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	    }
	    pageRequested = false;
	    pageImage.notify();
	}
    }

    public void startApp() {
    }

    /**
     * Chosen in the constructor. It supplies the canvas and is called for setLight and
     * setScreenMode.
     */
    private TBookCanvasInit canvasInit;
    private Canvas canvas;
    /**
     * True only while the page is on the canvas; keys and auto-scroll act only then.
     */
    private boolean canvasShown;
    private List menuList;
    private Form currentForm;
    private Form autoscrollForm;
    private Form backlightForm;
    private Form displayForm;
    private Form spareForm;
    private Form navigatorForm;
    private Form bookmarksForm;
    private Form searchForm;
    private Form searchingForm;
    /**
     * Shared by all option forms. Each show method overwrites the entries it uses, so
     * commandAction must read them while that form is current.
     */
    private TextField fields[];
    private ChoiceGroup choices[];
    private Gauge gauges[];
    private Image pointImage;
    private Image splashImage;

    private RecordStore recordStore;

    private String version = "4.5";
    private Display display;
    /**
     * Four slots of 4096 chars, indexed together with pageBlocks.
     */
    private char pageData[][];
    private DataInputStream dataStream;
    private InputStream resourceStream;
    /**
     * The off-screen page at screen size, and also the monitor for the hand-off between the worker
     * and paint.
     */
    private Image pageImage;
    private Thread worker;

    private Command exitCmd;
    /**
     * This order fixes the indexes switched on in commandAction.
     */
    private static final String menuItems[] = {
	"5: Save BookMark",
	"6: Load BookMark",
	"4: Navigator",
	"8: Find text",
	"2: Display options",
	"3: BackLight options",
	"1: Autoscroll options",
	"0: Date and Time",
	"Book info",
	"Help",
	"About",
	"Exit"};
    private Command okCmd;
    private Command cancelCmd;
    private long menuOpenedTime;
    private Command menuCmd;
    private Command selectCmd;
    private Command gotoCmd;
    private Command applyCmd;

    private Font font;
    private boolean midp20;
    private boolean hasBacklight;
    private boolean autoScroll;
    private boolean matchCase;
    private boolean fromStart;

    private boolean useSystemFont;
    private boolean anyKeySeen;
    private boolean pageRequested;
    /**
     * lastState is the state paint last drew. state is 0 black, 1 white, 2 splash, 3 reading, 100
     * closing.
     */
    private int lastState;
    private int state;
    private int lineHeight;
    /**
     * lineSpacing 0-2 and charSpacing -1 to 1, as chosen in the display form.
     */
    private int lineSpacing;
    private int charSpacing;
    private int backR;
    private int backG;
    private int backB;
    private int fontR;
    private int fontG;
    private int fontB;

    /**
     * action and actionArg hold what takeAction last took; pendingAction and pendingArg hold the
     * posted request.
     */
    private int action;
    private int actionArg;
    private int pendingAction;
    private int pendingArg;
    private int screenWidth;
    private int screenHeight;
    private int brightness;
    private int backlightMode;

    /**
     * Char index of the first character on screen.
     */
    private int position;

    private int maxPaintMillis;
    private int maxLetters;
    
    private boolean rotate;
    private boolean wordBreak;
    private static final String helpItems[] = {
	"Dial, Left softkey, Fire: ", "Open main menu", "Key 1: ", "Setup autoscrolling options", "Key 2: ", "Setup display options"
	,"Key 3: ", "Setup backlight options", "Key 4: ", "Open navigator menu", "Key 5: ", "Save bookmark", "Key 6: ", "Open saved bookmarks"
	,"Key 7: ", "Change font", "Key 8: ", "Find text", "Key 9: ", "Search again", "Key 0: ", "Date and Time"
	,"Keys *, Up, Left: ", "Go to previous page", "Keys #, Down, Right  ", "Go to next page"
    };

    private int fontType;
    /**
     * Three ints per fontType 1-12: face, style and size for Font.getFont.
     */
    private int[] fontSizes = {
	Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL,
	Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL,

	Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM,
	Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM,

	Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE,
	Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE,

	Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL,
	Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL,
	Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM,
	
	Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM,
	Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE,
	Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE,
        };
    
    /**
     * Book length in chars; positions run from 0 to bookSize - 1.
     */
    private int bookSize;
    private String bookName;
    private String bookAuthor;
    private String bookNote;
    
    /**
     * Start and length of the page pre-rendered by refreshPage.
     */
    private int nextPageChars, nextPosition;
    private boolean searchCancelled;
    private String searchText;    

    /**
     * cmdLayout values for show(); 0 means no commands.
     */
    private static final int KIND_INFO = 101;
    private static final int KIND_OPTIONS = 100;
	
    /**
     * Action codes for postAction; 0 also means that nothing is pending.
     */
    private static final int ACTION_INIT = 7;
    private static final int ACTION_RENDER = 6;
    private static final int	 ACTION_REFRESH = 5;
    private static final int	 ACTION_SEARCH = 4;
    private static final int 	 ACTION_SCROLL_BACK = 3;
    private static final int	 ACTION_SCROLL = 2;
    private static final int	 ACTION_REDRAW = 1;
    private static final int 	 ACTION_IDLE = 0;

    /**
     * Length in chars of the page on screen.
     */
    private int pageChars;
    
    private int openCount;
    private long startTime;
    private int readSeconds;

    /**
     * Bookmark count. saveSettings and loadSettings lay out records 2-11 from it, so changing it
     * moves every later record id.
     */
    private final int bookmarkSlots = 5;
    private int[] bookmarkPos;
    private String[] bookmarkText;

    private long lastScrollTime;
    private long lastInputTime;
    private int autoScrollDelay;
    private boolean rtlLine;
	/**
	 * Static; logState puts new entries in front, and the init error form shows it.
	 */
	private static String debugLog = "";
	/**
	 * The font block now open, and the count of font ints read so far.
	 */
	private int fontBlock;
	private int fontPos;

	private int[] pageBlocks;
	/**
	 * Filled by applyFont and read by charWidth and drawGlyph; each bucket stays null until the
	 * bitmap font is first loaded.
	 */
	private int[][] glyphs;
}
