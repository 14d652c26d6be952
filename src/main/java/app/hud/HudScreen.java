/*
 * Holds the shared heads-up display state and drawing helpers for the game screens. It covers
 * image sheets loaded once into static fields, a speech box that scrolls a line at a time, a
 * scrollable text list, flash and fade overlays, a pool of short hit effects, the lives and hearts
 * row, gadget banners, and small integer helpers for ranges, clamping and sprite cell maths. All
 * state is static, so every caller shares one speech box, one fade, one flash and one effect pool.
 * initSheets must run before any method that reads miscSheet or sheetB, and before drawEffects or
 * drawExplosion, which offset by viewport. Fades and flashes advance one step per call of
 * updateFade, updateFadeOut or drawOverlay, never on their own.
 */
package app.hud;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudScreen {
  public static boolean tutorialShown;
  private static int tutorialCounter = 0;
  /**
   * Direction of pingPong, kept between calls; one flag serves every caller.
   */
  private static boolean pingPongUp = true;
  
  public static void onInit() {}
  
  public static void onRelease() {}

  /**
   * Each sheet stays null until initSheets creates it, and initSheets skips any field that is
   * already set.
   */
  public static unnamed.ImageBank sheetA, sheetB, attrSheet, dataSheet, simpleSheet, tileSheet, gutSheet, actorSheet, miscSheet, enemySheet;
  
  /**
   * initSheets sets viewport to a 1848 by 208 rectangle; its x and y shift effect positions from
   * world to screen in drawEffects and drawExplosion.
   */
  public static Collision playArea, viewport;
  
  private static int worldSpan;
  /**
   * initSheets sets worldMax to worldSpan past worldMin; setWorldBounds replaces both and leaves
   * worldSpan alone.
   */
  public static int worldMin, worldMax;
  public static Image buffer;
  /**
   * fadeRunning and fadeToBlack drive the one-way fade started by beginFade, and fadeActive drives
   * the rise-and-fall flash started by beginFlash; both write the same fadeAlpha.
   */
  public static boolean fadeRunning, fadeToBlack, fadeActive;
  /**
   * Subtracted twice from the y of every effect and explosion sprite.
   */
  public static int fadeAlpha, screenShake;

  public static boolean flashDone;
  
  private static boolean shakeActive;
  /**
   * The single explosion slot: its world position and how many frames it has shown.
   */
  private static int shakeTicks = 0, shakeX = 0, shakeY = 0;
  
  /**
   * Sheets are created in a fixed order, each only when its field is null. A sheet is assigned
   * before load is called, so if load throws, a later call will not create that sheet again.
   * attrSheet is created here but not loaded.
   */
  public static void initSheets() {
    try {
      if (sheetB == null) {
        sheetB = new unnamed.ImageBank("mainmenu", 50, 50);
        sheetB.load();
      } 
      if (enemySheet == null) {
        enemySheet = new unnamed.ImageBank("enemy", 280, 280);
        enemySheet.load();
      } 
      if (gutSheet == null) {
        gutSheet = new unnamed.ImageBank("gutimg", 36, 36);
        gutSheet.load();
      } 
      if (miscSheet == null) {
        miscSheet = new unnamed.ImageBank("misc", 53, 53);
        miscSheet.load();
      } 
      // resumeCounter is raised in steps of 1 to 3 as groups of sheets load. A failure only prints
      // its trace, and the viewport and world bounds below are still set.
      GameScreen.resumeCounter = 1;
      if (actorSheet == null) {
        actorSheet = new unnamed.ImageBank("actor", 101, 101);
        actorSheet.load();
      } 
      if (simpleSheet == null) {
        simpleSheet = new unnamed.ImageBank("simple");
        simpleSheet.load();
      } 
      GameScreen.resumeCounter = 2;
      if (dataSheet == null) {
        dataSheet = new unnamed.ImageBank("data", 48, 0);
        dataSheet.load();
      } 
      if (attrSheet == null)
        attrSheet = new unnamed.ImageBank("attr", 13, 0); 
      GameScreen.resumeCounter = 3;
    } catch (Exception e) {
      e.printStackTrace();
    } 
    // These run whether or not a sheet failed, so the bounds are always set on return.
    viewport = new Collision(0, 0, 1848, 208);
    worldSpan = 1260;
    worldMin = viewport.left();
    // worldMax lies worldSpan, that is 1260, past the viewport's left edge.
    worldMax = worldMin + worldSpan;
    flashDone = false;
  }

  /**
   * Clearing this makes the next updateTimer call take a new start time, restarting elapsedSeconds
   * from zero.
   */
  public static boolean timerStarted = false;
  
  private static long startMillis, nowMillis;
  
  public static int elapsedSeconds = 0;
  
  public static void updateTimer() {
    if (!timerStarted) {
      startMillis = System.currentTimeMillis();
      timerStarted = true;
    } 
    nowMillis = System.currentTimeMillis();
    // Whole seconds, truncated: 2999 ms since the first call gives 2.
    elapsedSeconds = (int)((nowMillis - startMillis) / 1000L);
  }
  
  /**
   * messageHidden makes drawMessage return at once; messageScrolling is set while the text moves
   * up by one line.
   */
  public static boolean messageHidden = true, messageScrolling = false;
  /**
   * textX and textY place the first text line and move up while scrolling; clipX and clipY are the
   * fixed corner of the text window; scrollStartY holds textY when a scroll began.
   */
  private static int textX, textY, scrollStartY, clipX, clipY;
  public static String messageText;
  
  public static int ALIGN_TOP_LEFT = 1;
  public static int ALIGN_TOP_CENTER = 2;
  public static int ALIGN_TOP_RIGHT = 3;
  public static int ALIGN_MID_LEFT = 4;
  public static int ALIGN_MID_CENTER = 5;
  public static int ALIGN_MID_RIGHT = 6;
  public static int ALIGN_BOTTOM_LEFT = 7;
  public static int ALIGN_BOTTOM_CENTER = 8;
  
  /**
   * Ignored while an earlier message is still open, because drawMessage clears messageText only
   * when the box is dismissed. speakerId 0 means drawMessage shows no name label.
   */
  public static void showMessage(String text, int x, int y) {
    if (messageText != "" && messageText != null)
      return; 
    messageText = text;
    messageHidden = false;
    messageScrolling = false;
    textX = 10;
    // 168, ten pixels inside the dialog frame that drawDialogFrame puts at y 158.
    textY = 200 - 32;
    clipX = 10;
    clipY = 200 - 32;
    speakerId = 0;
  }
  
  public static int speakerId = 0;
  
  /**
   * Same as showMessage except that portraitId becomes speakerId, which picks the name label; ids
   * other than 1 to 8 show none.
   */
  public static void showSpeech(String text, int x, int y, int portraitId) {
    if (messageText != "" && messageText != null)
      return; 
    messageText = text;
    messageHidden = false;
    messageScrolling = false;
    textX = 10;
    textY = 200 - 32;
    clipX = 10;
    clipY = 200 - 32;
    speakerId = portraitId;
  }
  
  /**
   * Added to the name label's baseline of 139, so by default the label's top edge sits at 134.
   */
  public static int textOffsetY = -5;
  
  /**
   * Called each frame while a message is open. It draws the frame, the wrapped text through a
   * two-line window, the name label and a blinking prompt, and reads the confirm key. frame only
   * drives the prompt's blink.
   */
  public static void drawMessage(String text, int color, int frame) {
    if (messageHidden)
      return; 
    drawDialogFrame();
    String speakerName = "";
    switch (speakerId) {
      case 1:
        speakerName = "Nobita:";
        break;
      case 2:
        speakerName = "Doraemon:";
        break;
      case 3:
        speakerName = "Dorami:";
        break;
      case 4:
        speakerName = "Shizuka:";
        break;
      case 5:
        speakerName = "Gian:";
        break;
      case 6:
        speakerName = "Suneo:";
        break;
      case 7:
        speakerName = "T\u00ean tr\u1ed9m v\u01b0\u1ee3t th\u1eddi gian:";
        break;
      
      case 8:
        speakerName = "T\u00ean \u0111\u1ea7u x\u1ecf tr\u1ed9m c\u1eafp:";
        break;
    } 
    byte extraLine;
    int textBottom;
    // The line count is the length divided by 20, rounded up: 45 characters give 3 lines, so
    // textBottom is textY plus 54.
    if (text.length() % 20 == 0) {
      int noExtraLine = 0;
      textBottom = (text.length() / 20 + noExtraLine) * 18 + textY;
    } else {
      extraLine = 1;
      textBottom = (text.length() / 20 + extraLine) * 18 + textY;
    } 
    // A 36-pixel-high window from (10, 168) shows two 18-pixel lines at a time.
    unnamed.Renderer.graphics.setClip(clipX, clipY, 208, 36);
    if (text.length() % 20 == 0) {
      int noExtraLine = 0;
      drawWrappedText(text, 20, text.length() / 20 + noExtraLine, 0, textX, textY, color);
    } else {
      extraLine = 1;
      drawWrappedText(text, 20, text.length() / 20 + extraLine, 0, textX, textY, color);
    } 
    unnamed.Renderer.graphics.setClip(0, 0, 208, 208);
    if (speakerName != "") {
      // The label is widened by 20 pixels per character: a 9-character name gives 10 plus 180, so
      // 190.
      drawPanel(0, 132, clipX + speakerName.length() * 20, 24);
      unnamed.Renderer.graphics.setColor(color);
      unnamed.Renderer.graphics.drawString(speakerName, clipX - 5, 139 + textOffsetY, 20);
    } 
    // Keys -5 and 53 confirm. If the text still reaches below the window bottom, clipY plus 36,
    // the key starts a one-line scroll. Otherwise it closes the box and clears messageText so the
    // next show call can open. With 45 characters at textY 168 the bottom is 222, above 204, so
    // the first press scrolls. At textY 150 the bottom is 204, so the next press closes the box.
    switch (unnamed.Renderer.keyCode) {
      case -5:
      case 53:
        if (textBottom > clipY + 36) {
          if (!messageScrolling) {
            messageScrolling = true;
            scrollStartY = textY;
          } 
          break;
        } 
        messageHidden = true;
        messageText = null;
        break;
    } 
    // 6 pixels per frame, stopping after 18, so each scroll takes three frames and moves exactly
    // one line.
    if (messageScrolling) {
      textY -= 6;
      if (scrollStartY - textY >= 18)
        messageScrolling = false; 
    } 
    unnamed.Renderer.graphics.setClip(0, 0, 208, 208);
    // frame / 2 % 2 switches every two frames between the two 18 by 14 cells of misc image 29.
    if (frame / 2 % 2 == 0) {
      unnamed.SpriteRenderer.drawRegion(miscSheet.getImage(29), 183, 183, 0, 0, 18, 14, 20);
    } else {
      unnamed.SpriteRenderer.drawRegion(miscSheet.getImage(29), 183, 183, 18, 0, 18, 14, 20);
    } 
  }
  
  /**
   * The buffer is filled with colour 0, which drawOverlay reads as the flash colour. Unlike
   * beginFade, this restarts even while a flash is already running.
   */
  public static void beginFlash() {
    if (buffer == null)
      buffer = Image.createImage(30, 30); 
    Graphics g = buffer.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, 30, 30);
    fadeAlpha = 0;
    effectLastSlot = 0;
    fadeActive = true;
  }
  
  /**
   * true fades from alpha 0 up to 255, false fades from 255 down to 0. The call is ignored while a
   * fade runs, so the one already running finishes first.
   */
  public static void beginFade(boolean keepAfterFade) {
    if (fadeRunning)
      return; 
    if (buffer == null)
      buffer = Image.createImage(30, 30); 
    Graphics g = buffer.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, 30, 30);
    fadeRunning = true;
    fadeToBlack = keepAfterFade;
    if (keepAfterFade) {
      fadeAlpha = 0;
    } else {
      fadeAlpha = 255;
    } 
  }
  
  /**
   * Number of 18-pixel lines the list is scrolled by; drawList clamps it to 0 through the number
   * of scroll steps.
   */
  public static int listScroll = 0;
  
  public static boolean listDrawn;
  
  /**
   * Rows are 18 pixels apart from y 34 inside a 147-pixel window. A list that fits, 8 lines or
   * fewer, is drawn with no scrollbar and no key handling.
   */
  public static void drawList(unnamed.DataReader lines, int textX, int top, int width, int height, int color) {
    listDrawn = true;
    if (lines.lineCount * 18 - 147 <= 0) {
      unnamed.Renderer.graphics.setColor(14517255);
      for (int i = 0; i < lines.lineCount; i++)
        unnamed.Renderer.graphics.drawString(lines.line(i), textX, 34 + i * 18, 20); 
      unnamed.Renderer.graphics.setClip(0, 0, 208, 208);
      return;
    } 
    // scrollbar thumb height is proportional to the visible part (147 px) of the list
    int scrollY1 = 21609 / (lines.lineCount * 18);
    unnamed.Renderer.graphics.setColor(16284932);
    unnamed.Renderer.graphics.fillRect(textX + 160, 34, 5, 147);
    // Example with 12 lines, 216 pixels: the thumb is 21609 / 216 = 100, offset is (216 - 147) /
    // 18 + 1 = 4 steps, and barWidth is (147 - 100) / 4 = 11.
    int offset = (lines.lineCount * 18 - 147) / 18 + 1;
    int barWidth = (147 - scrollY1) / offset;
    // The pixels lost to integer division are added back to the thumb, here 100 + (-44 + 47) =
    // 103, so at listScroll 4 the thumb ends at 34 + 44 + 103 = 181, the track's bottom.
    int selectBoxHeightWithScroll = scrollY1 + (-offset * barWidth + (147 - scrollY1));
    // Held keys scroll one line per frame: -2 or 56 moves down, -1 or 50 moves up.
    switch (unnamed.Renderer.heldKey) {
      case -2:
      case 56:
        listScroll++;
        break;
      case -1:
      case 50:
        listScroll--;
        break;
    } 
    listScroll = clampValue(0, offset, listScroll);
    unnamed.Renderer.graphics.setColor(16625771);
    unnamed.Renderer.graphics.fillRect(textX + 160, 34 + listScroll * barWidth, 5, selectBoxHeightWithScroll);
    for (int i = 0; i < lines.lineCount; i++) {
      if (lines.line(i).length() > 0) {
        unnamed.Renderer.graphics.setColor(14517255);
        if (lines.line(i).length() >= 4) {
          // lines of the form "img<frame>" show an icon instead of text
          if (lines.line(i).substring(0, 3).equals("img")) {
            // The icon is drawn only when its top falls between 34 and 181. The strip from 182 to
            // the bottom is then filled to cover any overflow, and continue skips the text draw
            // for this line.
            if (isInRange(34, 181, i * 18 + 34 - listScroll * 18)) {
              Graphics graphics = unnamed.Renderer.graphics;
              drawSpriteFrame(miscSheet.getImage(12), textX, i * 18 + 34 - listScroll * 18, 24, 24, Integer.parseInt(lines.line(i).substring(3)), 20);
              unnamed.Renderer.graphics.setColor(16769132);
              unnamed.Renderer.graphics.fillRect(0, 182, 208, 26);
            } 
            continue;
          } 
          // Only lines of four or more characters set the list clip; a shorter line is drawn under
          // whatever clip is in effect.
          unnamed.Renderer.graphics.setClip(textX, 34, 160, 147);
        }  
        unnamed.Renderer.graphics.drawString(lines.line(i), textX, 34 - listScroll * 18 + i * 18, 20);
      } 
    } 
    unnamed.Renderer.graphics.setClip(0, 0, 208, 208);
  }
  
  /**
   * Always draws at (0, 132), 24 pixels high; only the width comes from the caller.
   */
  public static void drawPanel(int x, int y, int width, int height) {
    unnamed.Renderer.graphics.setColor(12386284);
    unnamed.Renderer.graphics.fillRect(0, 132, width, 24);
    unnamed.Renderer.graphics.setColor(1965245);
    unnamed.Renderer.graphics.drawRect(2, 134, width - 4, 20);
    unnamed.Renderer.graphics.drawRect(0, 132, width, 24);
  }
  
  /**
   * A full-width box, 50 pixels high, along the bottom of the 208-pixel screen, with an inner
   * outline 2 pixels in.
   */
  public static void drawDialogFrame() {
    unnamed.Renderer.graphics.setColor(12386284);
    unnamed.Renderer.graphics.fillRect(0, 158, 208, 50);
    unnamed.Renderer.graphics.setColor(1965245);
    unnamed.Renderer.graphics.drawRect(2, 160, 204, 46);
    unnamed.Renderer.graphics.drawRect(0, 158, 208, 50);
  }
  
  /**
   * Draws the given number of rows 18 pixels apart, each nominally 20 characters long, with anchor
   * 20, top and left.
   */
  public static void drawWrappedText(String text, int limit, int lines, int blank, int x, int y, int color) {
    unnamed.Renderer.graphics.setColor(color);
    for (int i = 0; i < lines; i++) {
      // Lines after the first start at the next space at or after i * 20. Each line's end is
      // pushed forward to the next space. This keeps a word from being split across two lines.
      // The text's length bounds both scans, so a line may end on the last character.
      if (text.substring(0 + i * 20).length() >= 20) {
        int lastIndex = text.length();
        int startIndex = 0 + i * 20;
        if (startIndex > 0)
          while (startIndex < lastIndex && 
            text.charAt(startIndex) != ' ')
            startIndex++;  
        // Example: in a 30-character text whose next space at or after index 20 is at 23, row 0
        // draws characters 0 to 22 and row 1 starts at 23, on that space.
        int endIndex = 0 + i * 20 + 20;
        while (endIndex < lastIndex && 
          text.charAt(endIndex) != ' ')
          endIndex++; 
        unnamed.Renderer.graphics.drawString(text.substring(startIndex, endIndex), x, y + i * 18, 20);
        continue;
      } 
      // The last, shorter row draws from its start to the end of the text.
      int lastIndex = text.length();
      int startIndex = 0 + i * 20;
      if (startIndex > 0)
        while (startIndex < lastIndex && text.charAt(startIndex) != ' ')
          startIndex++;  
      unnamed.Renderer.graphics.drawString(text.substring(startIndex), x, y + i * 18, 20);
    } 
  }
  
  /**
   * Shows only the first blank characters of text at the fixed point (10, 60), so raising blank
   * frame by frame types the text out. blank must be between 0 and text's length, or substring
   * throws. The row count is worked out from blank, rounded up, so 25 gives 2.
   */
  public static void drawWrappedHeader(String text, int limit, int lines, int blank, int x, int y, int color) {
    int clr = clampValue(0, 16777215, 16777215);
    unnamed.Renderer.graphics.setColor(clr);
    String showtext = text.substring(0, blank);
    lines = (blank % 20 == 0) ? (blank / 20) : (blank / 20 + 1);
    for (int i = 0; i < lines; i++) {
      if (showtext.substring(0 + i * 20).length() >= 20) {
        // The scans stop at length minus 1 here, so a row end can land on the last shown
        // character, not past it.
        int lastIndex = showtext.length() - 1;
        int startIndex = 0 + i * 20;
        if (startIndex > 0)
          while (startIndex < lastIndex && 
            showtext.charAt(startIndex) != ' ')
            startIndex++;  
        int endIndex = 0 + i * 20 + 20;
        while (endIndex < lastIndex && 
          showtext.charAt(endIndex) != ' ')
          endIndex++; 
        unnamed.Renderer.graphics.drawString(showtext.substring(startIndex, endIndex), 10, 60 + i * 18, 20);
        continue;
      } 
      int lastIndex = showtext.length() - 1;
      int startIndex = 0 + i * 20;
      if (startIndex > 0)
        while (startIndex < lastIndex && showtext.charAt(startIndex) != ' ')
          startIndex++;  
      unnamed.Renderer.graphics.drawString(showtext.substring(startIndex), 10, 60 + i * 18, 20);
    } 
  }
  
  public static void clearTipState() {}
  
  private static int[] effectKinds = new int[9];
  
  /**
   * Called by resetEffects.
   */
  public static void clearFlags() {
    for (int i = 0; i < effectKinds.length; i++)
      effectKinds[i] = 0; 
  }
  
  public static void onPause() {}
  
  public static void onResume() {}
  
  /**
   * Releases four sheets' images; the fields stay set, so initSheets does not create those sheets
   * again.
   */
  public static void updateSheets() {
    if (actorSheet != null)
      actorSheet.release(); 
    if (enemySheet != null)
      enemySheet.release(); 
    if (gutSheet != null)
      gutSheet.release(); 
    if (tileSheet != null)
      tileSheet.release(); 
  }
  
  public static int listItemW;
  
  public static boolean noticeActive = false;
  
  /**
   * drawNotice counts frames here and clears noticeActive once the count passes 15, so a notice
   * shows for 16 frames.
   */
  public static int noticeTimer;
  
  /**
   * 13 gadget names, read by 1-based id in drawNotice and drawGadgetBanner.
   */
  public static String[] noticeTexts = { "\u00c1o cho\u00e0ng trong su\u1ed1t", "S\u1ee3i d\u00e2y c\u00f3 ph\u00e9p",
      "S\u00fang kh\u00f4ng kh\u00ed", "Ng\u1ef1a tre c\u00e0 kheo", "S\u00fang b\u1eafn cao su d\u1ebbo",
      "Thu\u1ed1c \u0111\u00f4ng c\u1ee9ng gi\u1ecdng n\u00f3i",
      "Th\u1ee9c \u0103n d\u1ee5 C\u00e2n \u0111\u1ea9u v\u00e2n", "Ki\u1ebfm c\u1eaft kh\u00fac",
      "\u0110\u00e8n pin thu nh\u1ecf", "K\u00ednh l\u00fap ph\u00f3ng to",
      "S\u00fang cao su b\u00e1ch ph\u00e1t b\u00e1ch tr\u00fang", "M\u00e1y thu nh\u1ecf t\u1ebf b\u00e0o",
      "\u1ed0ng kh\u00f3i xe l\u1eeda" };
  
  /**
   * id must be 1 to 13; unlike drawGadgetBanner, it is not checked here. The frame argument is
   * passed on as the text's y, with anchor 33, horizontal centre and bottom, at x 104.
   */
  public static void drawNotice(int id, int frame) {
    if (!noticeActive) {
      noticeTimer = 0;
      return;
    } 
    drawOutlinedText(noticeTexts[id - 1], 16776010, 11419930, 104, frame, 33);
    noticeTimer++;
    if (noticeTimer > 15)
      noticeActive = false; 
  }
  
  /**
   * Steps the flash by 25 per call, up to 255 and then back down to 0. From 0 it takes 11 calls to
   * reach 255, and the same call then runs the falling branch, so the value after it is 230. Nine
   * more calls bring it to 5, and the next one ends the flash at 0.
   */
  public static void updateFade() {
    if (!fadeActive) {
      effectLastSlot = 0;
      return;
    } 
    if (effectLastSlot == 0) {
      fadeAlpha += 25;
      if (fadeAlpha >= 255) {
        effectLastSlot = 1;
        fadeAlpha = 255;
      } 
    } 
    if (effectLastSlot == 1) {
      fadeAlpha -= 25;
      if (fadeAlpha <= 0) {
        effectLastSlot = 1;
        fadeAlpha = 0;
        fadeActive = false;
      } 
    } 
    if (fadeActive) {
      Image image = buffer;
      int alpha = fadeAlpha;
    } else {
      // Once the flash ends the buffer is dropped; beginFlash and beginFade create it again.
      buffer = null;
    } 
  }
  
  public static void onTick() {}
  
  /**
   * Steps a fade by 25 per call toward 255 or 0 and stops there. From 0, the eleventh call reaches
   * 275, clamps it to 255 and clears fadeRunning.
   */
  public static void updateFadeOut() {
    if (!fadeRunning)
      return; 
    if (fadeToBlack) {
      fadeAlpha += 25;
      if (fadeAlpha >= 255) {
        fadeAlpha = 255;
        fadeRunning = false;
      } 
    } else {
      fadeAlpha -= 25;
      if (fadeAlpha <= 0) {
        fadeAlpha = 0;
        fadeRunning = false;
      } 
    } 
    if (fadeRunning) {
      Image image = buffer;
      int alpha = fadeAlpha;
    } else {
      buffer = null;
    } 
  }
  
  /**
   * Stores the bounds as given; min is not checked against max.
   */
  public static void setWorldBounds(int min, int max) {
    worldMin = min;
    worldMax = max;
  }
  
  /**
   * Phase of the flash: 0 while alpha rises, 1 while it falls.
   */
  private static int effectLastSlot = 0;
  
  /**
   * Ten effect slots; effectX, effectY and effectFrame are indexed alongside this array.
   */
  private static boolean[] effectUsed = new boolean[10];
  
  private static int[] effectX = new int[effectUsed.length];
  
  private static int[] effectY = new int[effectUsed.length];
  
  private static int[] effectFrame = new int[effectUsed.length];
  
  /**
   * Takes the first free slot, so when all ten are busy the effect is dropped. effectFrame needs
   * no reset here, as drawEffects zeroes it when it frees a slot.
   */
  public static void spawnEffect(int entityX, int entityY) {
    for (int i = 0; i < effectUsed.length; i++) {
      if (!effectUsed[i]) {
        effectUsed[i] = true;
        effectX[i] = entityX;
        effectY[i] = entityY;
        break;
      } 
    } 
  }
  
  /**
   * Each call advances every active slot by one. Counts 0 to 6 give sprite frames 21, 21, 22, 22,
   * 23, 23, 24, so an effect lasts seven calls before its slot frees.
   */
  public static void drawEffects() {
    for (int i = 0; i < effectUsed.length; i++) {
      if (effectUsed[i]) {
        Frames.sprites[Frames.indexOf(29)].drawFrame(true, effectX[i] + viewport.x, effectY[i] - screenShake - screenShake - 62, effectFrame[i] / 2 + 21);
        effectFrame[i]++;
        if (effectFrame[i] > 6) {
          effectUsed[i] = false;
          effectFrame[i] = 0;
        } 
      } 
    } 
  }
  
  /**
   * Moves the single slot to the new point. If an explosion is already showing, its frame count is
   * not reset, so it carries on from where it was.
   */
  public static void spawnExplosion(boolean heavy, int entityX, int entityY) {
    shakeActive = true;
    shakeX = entityX;
    shakeY = entityY;
  }
  
  public static void drawExplosion() {
    if (!shakeActive)
      return; 
    // Uses the same 7-call timing as drawEffects, but holds only one effect; a new spawnExplosion
    // overwrites the position.
    Frames.sprites[Frames.indexOf(36)].drawFrame(true, shakeX + viewport.x, shakeY - screenShake - screenShake + viewport.y, shakeTicks / 2 + 21);
    shakeTicks++;
    if (shakeTicks > 6) {
      shakeActive = false;
      shakeTicks = 0;
    } 
  }
  
  /**
   * true only for types 1, 2 and 4.
   */
  public static boolean isSolidType(int type) {
    switch (type) {
      case 1:
      case 2:
      case 4:
        return true;
    } 
    return false;
  }
  
  public static void drawGameOver(int id, int ticks) {
    // tutorialShown is shared with drawVictory. Once set, neither method shows its alert again
    // until something clears it.
    if (!tutorialShown) {
      tutorialShown = true;
      playSound("1.4");
    } 
    // Anchor 33, horizontal centre and bottom, puts the image's bottom centre at (104, 104).
    unnamed.Renderer.graphics.drawImage(miscSheet.getImage(40), 104, 104, 33);
    if (ticks > 30) {
      // Requested again on every call once ticks passes 30.
      GameScreen.requestScreen(2);
    } 
  }
  
  public static void drawVictory(int ticks) {
    tutorialCounter++;
    if (!tutorialShown) {
      tutorialShown = true;
      playSound("1.5");
    } 
    unnamed.Renderer.graphics.drawImage(miscSheet.getImage(41), 104, 104, 33);
    if (ticks > 30) {
      // Screens 20 to 23 go on to the next one, so 23 leads to 24; any other screen, 24 included,
      // goes to screen 2.
      if (isInRange(20, 23, GameScreen.currentScreen)) {
        GameScreen.requestScreen(GameScreen.currentScreen + 1);
      } else {
        GameScreen.requestScreen(2);
      } 
    } 
  }
  
  public static void drawRetry(int lives, int frame) {
    unnamed.Renderer.setMode(0);
    // After remapping, the text is drawn only for frame 0 to 22.
    if (isInRange(0, 11, frame))
      frame = 12; 
    if (isInRange(23, 34, frame))
      frame = 34; 
    if (isInRange(12, 22, frame)) {
      // frame is a parameter copy, so the remapping never reaches the caller.
      drawOutlinedText("X " + lives, 16777215, 0, 104, 104, 33);
    } 
  }
  
  public static void drawLives(int lives, int health) {
    // Negative lives show as 0. Health above 10 draws full hearts past the fifth empty one.
    drawOutlinedText("X " + ((lives < 0) ? 0 : lives), 16777215, 0, 65, 2, 20);
    int j;
    // Draws five empty hearts, then one full heart for each 2 points of health and a half
    // heart for an odd remainder. For example, 7 gives three full hearts and a half heart at x 38.
    for (j = 0; j < 5; j++)
      unnamed.SpriteRenderer.drawRegion(miscSheet.getImage(14), 5 + j * 11, 7, 22, 0, 11, 10, 20); 
    for (j = 0; j < health / 2; j++)
      unnamed.SpriteRenderer.drawRegion(miscSheet.getImage(14), 5 + j * 11, 7, 0, 0, 11, 10, 20); 
    if (health % 2 == 1)
      unnamed.SpriteRenderer.drawRegion(miscSheet.getImage(14), 5 + health / 2 * 11, 7, 11, 0, 11, 10, 20); 
  }
  
  // frame is 1-based and counts the cells of the sheet row by row
  public static void drawSpriteFrame(Image sourceImage, int drawX, int drawY, int spriteW, int spriteH, int frame, int anchor) {
    // Example: a 72-pixel-wide sheet of 24-pixel cells has 3 columns. Frame 3 gives column 3, left
    // 48, top 0; frame 4 gives left 0, top 24. Frame 0 would give top -24, so frames start at 1.
    int columns = sourceImage.getWidth() / spriteW;
    int modulo = frame % columns;
    int putLeft = 0;
    if (modulo == 0)
      putLeft = columns; 
    int finalLeft = (modulo + putLeft - 1) * spriteW;
    putLeft = frame % columns;
    modulo = 0;
    if (putLeft == 0)
      modulo = -1; 
    int finalTop = (frame / columns + modulo) * spriteH;
    unnamed.SpriteRenderer.drawRegion(sourceImage, drawX, drawY, finalLeft, finalTop, spriteW, spriteH, anchor);
  }
  
  // values above max wrap to min, values below min wrap to max
  public static int wrapValue(int min, int max, int value) {
    // Out-of-range values do not wrap by modulo: wrapValue(0, 3, 9) returns 0 and wrapValue(0, 3,
    // -5) returns 3.
    if (value > max)
      return min; 
    if (value < min)
      return max; 
    return value;
  }
  
  /**
   * A current outside first to last restarts at first. Otherwise current advances when tick is a
   * multiple of interval, or on every call when interval is zero or less, and wraps past last back
   * to first. Example: first 2, last 5, current 5, interval 3: tick 6 returns 2, tick 7 returns 5.
   */
  public static int stepFrame(int first, int last, int current, int interval, int tick) {
    if (current < first || current > last)
      return first; 
    if (interval <= 0 || tick % interval == 0)
      current++; 
    if (current > last)
      return first; 
    return current;
  }
  
  public static int pingPong(int first, int last, int current, int step) {
    if (pingPongUp) {
      current++;
      if (current > 2) {
        pingPongUp = false;
        return 2;
      } 
    } else {
      current--;
      if (current < 0) {
        pingPongUp = true;
        return 0;
      } 
    } 
    return current;
  }
  
  /**
   * Any pixel with non-zero alpha becomes opaque white, -1, and the rest become fully transparent.
   * Returns null if reading or creating the image throws.
   */
  public static Image toAlphaMask(Image src) {
    Image maskOut = null;
    try {
      int w = src.getWidth();
      int h = src.getHeight();
      int[] pixels = new int[w * h];
      src.getRGB(pixels, 0, w, 0, 0, w, h);
      for (int i = 0; i < pixels.length; i++) {
        if ((pixels[i] >> 24 & 0xFF) != 0) {
          pixels[i] = -1;
        } else {
          pixels[i] = 0;
        } 
      } 
      maskOut = Image.createRGBImage(pixels, w, h, true);
    } catch (Exception e) {
      System.out.println("create rgb img error : " + e.getMessage());
    } 
    return maskOut;
  }
  
  public static void drawSoftkeys() {
    // Anchor 36, left and bottom, puts image 38's bottom left corner at (5, 203).
    unnamed.Renderer.graphics.drawImage(sheetB.getImage(38), 5, 200 + 3, 36);
  }
  
  public static void drawAimLine(int originX, int originY, int angle, int length, int color) {
    // The end point is offset by scaledCos and scaledSin of angle at scale 130; the y part is
    // subtracted because screen y grows downward.
    int x2 = originX + unnamed.Angles.scaledCos(angle, 130);
    int y2 = originY - unnamed.Angles.scaledSin(angle, 130);
    unnamed.Renderer.graphics.setColor(16777215);
    unnamed.Renderer.graphics.drawLine(originX, originY, x2, y2);
  }
  
  public static void drawArc(Graphics g, int posX, int posY, int width, int height, int startAngle, int arcAngle, int color) {
    g.setColor(color);
    // posX and posY are the centre; startAngle and arcAngle are in degrees, as fillArc takes them.
    g.fillArc(posX - width / 2, posY - height / 2, width, height, startAngle, arcAngle);
  }
  
  /**
   * Reversed bounds are swapped by addition and subtraction, and both ends count, so isInRange(23,
   * 20, 21) is true.
   */
  public static boolean isInRange(int start, int end, int id) {
    if (start > end) {
      end = start + end;
      start = end - start;
      end -= start;
    } 
    if (id >= start && id <= end)
      return true; 
    return false;
  }
  
  public static final void drawOutlinedText(String stext, int mtextColor, int outlineColor, int x, int y, int anchor) {
    // Four copies one pixel left, right, up and down in outlineColor form the outline, then the
    // text is drawn on top.
    unnamed.Renderer.graphics.setColor(outlineColor);
    unnamed.Renderer.graphics.drawString(stext, x - 1, y, anchor);
    unnamed.Renderer.graphics.drawString(stext, x + 1, y, anchor);
    unnamed.Renderer.graphics.drawString(stext, x, y - 1, anchor);
    unnamed.Renderer.graphics.drawString(stext, x, y + 1, anchor);
    unnamed.Renderer.graphics.setColor(mtextColor);
    unnamed.Renderer.graphics.drawString(stext, x, y, anchor);
  }
  
  /**
   * Reversed bounds are swapped as in isInRange; clampValue(0, 255, 300) returns 255.
   */
  public static int clampValue(int minV, int maxV, int inp) {
    if (minV > maxV) {
      maxV = minV + maxV;
      minV = maxV - minV;
      maxV -= minV;
    } 
    if (inp < minV) {
      inp = minV;
    } else if (inp > maxV) {
      inp = maxV;
    } 
    return inp;
  }
  
  // true for n <= 1, otherwise with a chance of one in n
  public static boolean randomChance(int n) {
    if (n <= 1)
      return true; 
    if (unnamed.Renderer.random(1, n) == n)
      return true; 
    return false;
  }
  
  /**
   * Failures are printed, not thrown, so a missing sound never stops the caller.
   */
  public static void playSound(String id) {
    try {
      unnamed.Renderer.playSound(new unnamed.Dialog(id), false);
    } catch (Exception ex) {
      ex.printStackTrace();
    } 
  }
  
  public static void playMusic(String id) {
    try {
      unnamed.Renderer.playMusic(new unnamed.Dialog(id));
    } catch (Exception ex) {
      ex.printStackTrace();
    } 
  }
  
  /**
   * Several screen numbers share each track, such as 22 and 280.
   */
  public static void playScreenMusic() {
    // States not listed play no music.
    switch (GameScreen.currentScreen) {
      case 1:
      case 2:
      case 30:
        playMusic("1.1");
        break;
      case 20:
      case 21:
        playMusic("2.1");
        break;
      case 22:
      case 280:
        playMusic("2.4");
        break;
      case 23:
      case 260:
        playMusic("2.3");
        break;
      case 24:
      case 240:
        playMusic("2.5");
        break;
      case 300:
      case 302:
        playMusic("2.2");
        break;
    } 
  }

  // Speaker ids shown by drawMessage's name switch.
  public static final int nobitaFace = 1, doraemonFace = 2, doramiFace = 3;
  public static final int friendFace = 5, otherFriendFace = 6;
  public static final int leaderPortrait = 1, pilotPortrait = 6, scoutPortrait = 4, fighterPortrait = 5;
  public static final int speakerAlert = 1, speakerCalm = 4, speakerBold = 5, speakerLookout = 6, speakerThief = 7;
  public static final int ringleaderFace = 8;

  public static unnamed.ImageBank enemyDataSheet;

  // overlayOpen is true while a fade in from black runs (set by drawOverlay); the stages hold
  // their updates meanwhile. updatesBlocked is a hold flag the stages set themselves.
  public static boolean overlayOpen, updatesBlocked;

  // The key a stage's input code works on this frame.
  public static int lastKey = unnamed.Renderer.NO_KEY;

  // The gadget banner drawn by drawGadgetBanner while bannerOpen; bannerTicks counts its frames.
  public static boolean bannerOpen;
  public static int bannerTicks;

  public static int hitCount;

  /**
   * A cached 208 by 8 strip in the current overlay colour; drawOverlay rebuilds it only when the
   * colour or alpha changes.
   */
  private static Image shade;
  private static int shadeColor;

  public static void recordHit() {
    hitCount++;
  }

  // Clears what a screen change must not carry over.
  public static void resetEffects() {
    // Leaves messageText, noticeActive, fadeAlpha, buffer and listScroll as they are.
    clearFlags();
    for (int i = 0; i < effectUsed.length; i++) {
      effectUsed[i] = false;
      effectFrame[i] = 0;
    } 
    shakeActive = false;
    shakeTicks = 0;
    fadeActive = false;
    fadeRunning = false;
    overlayOpen = false;
    updatesBlocked = false;
    bannerOpen = false;
    bannerTicks = 0;
    hitCount = 0;
  }

  // The one-slot explosion started by spawnExplosion.
  public static void drawHud() {
    drawExplosion();
  }

  // Last call of a stage frame: steps the flash and the fade, then covers the screen with the
  // buffer's colour at fadeAlpha while either runs.
  public static void drawOverlay() {
    // Both are stepped before overlayOpen is worked out, so it reflects this frame's state.
    updateFade();
    updateFadeOut();
    overlayOpen = fadeRunning && !fadeToBlack;
    // Nothing is drawn when neither fade kind runs, or when alpha is 0.
    if (!fadeRunning && !fadeActive || fadeAlpha <= 0)
      return; 
    int rgb = 0;
    // The colour is the buffer's top-left pixel without its alpha. Both begin methods fill the
    // buffer with 0, and a null buffer also gives 0.
    if (buffer != null) {
      int[] pixel = new int[1];
      buffer.getRGB(pixel, 0, 1, 0, 0, 1, 1);
      rgb = pixel[0] & 0xFFFFFF;
    } 
    // Alpha goes in the top byte: fadeAlpha 100 makes the top byte 0x64 over the buffer's colour.
    int argb = clampValue(0, 255, fadeAlpha) << 24 | rgb;
    if (shade == null || shadeColor != argb) {
      int[] pixels = new int[208 * 8];
      for (int i = 0; i < pixels.length; i++)
        pixels[i] = argb; 
      shade = Image.createRGBImage(pixels, 208, 8, true);
      shadeColor = argb;
    } 
    unnamed.Renderer.graphics.setClip(0, 0, 208, 208);
    // Twenty-six strips of 8 rows cover the 208-pixel screen.
    for (int y = 0; y < 208; y += 8)
      unnamed.Renderer.graphics.drawImage(shade, 0, y, 20); 
  }

  // Draws gadget name id (1-based, as drawNotice) sliding in from the right to the centre at y,
  // for as long as bannerOpen stays set.
  public static void drawGadgetBanner(int id, int y) {
    if (!bannerOpen) {
      // Resetting here means the next banner slides in from the start.
      bannerTicks = 0;
      return;
    } 
    if (isInRange(1, noticeTexts.length, id))
      drawOutlinedText(noticeTexts[id - 1], 16776010, 11419930, 104 + Math.max(0, 8 - bannerTicks) * 26, y, 33); 
    bannerTicks++;
  }
}
