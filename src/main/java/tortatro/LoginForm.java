/*
 * Runs a key-driven entry form in one of three modes chosen by title. Mode 0 is for 登录, with focus
 * 0 to 5 for account, password, two server radio buttons, confirm and cancel. Mode 1 is for 注册,
 * with focus 0 to 4 for account, two server buttons, confirm and cancel. Mode 2 covers any other
 * title and has a single text field. update is polled each frame: it reads keys through
 * MainCanvas.isKey, edits the buffer and moves focus. It also copies entered text into the shared
 * MainCanvas.account, MainCanvas.password and serverIndex, and raises done or cancelled for the
 * caller to check. paintForm draws modes 0 and 1, paintDialog and paintField draw a plain field,
 * and all of them share blinkCounter for the caret.
 */
package tortatro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoginForm
{
  /**
   * Holds the characters of the field being edited. displayText is refreshed from it after each
   * edit, and displayText is what paintText and paintDialog show.
   */
  private StringBuffer text;
  private String title;
  public String displayText;
  public boolean done;
  public boolean cancelled;
  /**
   * Index of the focused item in the current mode's layout; in mode 0, for example, 4 is the
   * confirm button and 5 is cancel.
   */
  public byte focus;
  /**
   * Static, so the image is loaded once and reused by every later login or register form.
   */
  public static Image inputImage;
  private byte mode;
  /**
   * Cycles through 0..6, and the caret is drawn only at 0. Every paint method advances it, so at
   * one paint per frame the caret shows on one frame in seven.
   */
  private byte blinkCounter;

  public LoginForm(String title) {
    this.displayText = "";

    this.text = new StringBuffer();
    this.title = title;

    this.focus = 0;

    MainCanvas.clearKey();
    if (this.title.equals("登录")) {
      if (inputImage == null) inputImage = MainCanvas.loadPng("/res/input.png");
      this.mode = 0;

      MainCanvas.loadUser("USER");

      // Only servers 0 and 1 have radio buttons, so a larger saved index is clamped to 1.
      // Options.server mirrors the choice.
      if (MainCanvas.serverIndex > 1) MainCanvas.serverIndex = 1;
      Options.server = MainCanvas.serverIndex;

      // A saved account of 11 or more characters counts as complete, so focus starts on the
      // confirm button. The account is still loaded into the buffer for editing.
      if (MainCanvas.account.length() > 10) this.focus = 4;

      this.text.append(MainCanvas.account);
      this.displayText = MainCanvas.account; return;
    }

    if (this.title.equals("注册")) {
      if (inputImage == null) inputImage = MainCanvas.loadPng("/res/input.png");
      // Registration resets Options.server to 0 but leaves MainCanvas.serverIndex as it was, and
      // the radio dot is drawn from serverIndex.
      Options.server = 0;
      this.mode = 1;
    } else {
      this.mode = 2;
    }
  }

  public final void update()
  {
    boolean isLeft = false;

    // Input is capped at 11 digits.
    if (this.text.length() < 11) {
      // The else-if chain accepts at most one digit per call, checking the lowest key first.
      if (MainCanvas.isKey(Canvas.KEY_NUM0)) {
        this.text.append("0");
        this.displayText = this.text.toString(); } else {
        if (MainCanvas.isKey(Canvas.KEY_NUM1)) {
          this.text.append("1");
          this.displayText = this.text.toString(); } else {
          if (MainCanvas.isKey(Canvas.KEY_NUM2)) {
            this.text.append("2");
            this.displayText = this.text.toString(); } else {
            if (MainCanvas.isKey(Canvas.KEY_NUM3)) {
              this.text.append("3");
              this.displayText = this.text.toString(); } else {
              if (MainCanvas.isKey(Canvas.KEY_NUM4)) {
                this.text.append("4");
                this.displayText = this.text.toString(); } else {
                if (MainCanvas.isKey(Canvas.KEY_NUM5)) {
                  this.text.append("5");
                  this.displayText = this.text.toString(); } else {
                  if (MainCanvas.isKey(Canvas.KEY_NUM6)) {
                    this.text.append("6");
                    this.displayText = this.text.toString(); } else {
                    if (MainCanvas.isKey(Canvas.KEY_NUM7)) {
                      this.text.append("7");
                      this.displayText = this.text.toString(); } else {
                      if (MainCanvas.isKey(Canvas.KEY_NUM8)) {
                        this.text.append("8");
                        this.displayText = this.text.toString(); } else
                        if (MainCanvas.isKey(Canvas.KEY_NUM9)) {
                          this.text.append("9");
                          this.displayText = this.text.toString();
                        }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    isLeft = MainCanvas.isKey(1);
    // On a text field the left key deletes a character and returns, so it never also moves focus.
    // On other items it falls through and moves focus up like key 2.
    if ((isLeft) && (((this.mode == 2) || (((this.mode == 0) && (this.focus < 2))) || (((this.mode == 1) && (this.focus == 0))))))
    {
      // Removes the last character; an empty buffer is left unchanged. The early return also skips
      // the navigation, confirm and cancel keys for this call.
      int length = this.text.length();
      if (length > 0) {
        this.text.deleteCharAt(length - 1);
        this.displayText = this.text.toString();
      }
      return;
    }

    // Mode 2 has only one field, so focus moves only in modes 0 and 1.
    if (this.mode != 2) {
      if ((MainCanvas.isKey(2)) || (isLeft)) {
        // Focus stops at 0. In mode 0, moving up from 1 to 0 first saves the shown password text,
        // before the buffer is reloaded.
        if (this.focus > 0) {
          this.focus = (byte)(this.focus - 1);
          if ((this.mode == 0) && (this.focus == 0)) {
            MainCanvas.password = this.displayText;
          }
        }
        // The buffer is refilled from the stored account or password of the newly focused field.
        // For focus 2 and above it stays empty, because those items take no text.
        if (this.mode == 0) {
          this.text.setLength(0);
          if (this.focus == 0) {
            this.text.append(MainCanvas.account);
            this.displayText = this.text.toString();
          }
          if (this.focus == 1) {
            this.text.append(MainCanvas.password);
            this.displayText = this.text.toString();
          }
        }
      }
      // Keys 4 and 3 move focus down. In mode 0, leaving the account field stores it and loads the
      // password, and leaving the password stores it and empties the buffer; focus stops at 5. In
      // mode 1, leaving focus 0 stores the account, and focus stops at 4.
      if ((MainCanvas.isKey(4)) || (MainCanvas.isKey(3))) {
        if (this.mode == 0) {
          if (this.focus == 0) {
            MainCanvas.account = this.displayText;
            this.text.setLength(0);
            this.text.append(MainCanvas.password);
            this.displayText = MainCanvas.password;
          }
          if (this.focus == 1) {
            MainCanvas.password = this.displayText;
            this.text.setLength(0);
          }
          if (this.focus < 5) this.focus = (byte)(this.focus + 1);
        } else {
          if (this.focus == 0) MainCanvas.account = this.displayText;
          if (this.focus < 4) this.focus = (byte)(this.focus + 1); 
        }
      }
    }

    if ((MainCanvas.isKey(-6)) || (MainCanvas.isKey(8))) {
      int length = this.text.length();
      // confirming on a server radio button selects that server
      if ((this.mode == 0) && ((this.focus == 2) || (this.focus == 3))) {
        MainCanvas.serverIndex = (Options.server = (byte)(this.focus - 2));
        return;
      }
      // In mode 1 the radio buttons are at focus 1 and 2, so focus 1 selects server 0 and focus 2
      // selects server 1.
      if ((this.mode == 1) && ((this.focus == 1) || (this.focus == 2))) {
        MainCanvas.serverIndex = (Options.server = (byte)(this.focus - 1));
        return;
      }
      // Confirming on the cancel item sets cancelled, but the rest of this branch still runs and
      // can move focus.
      if (((this.mode == 0) && (this.focus == 5)) || ((this.mode == 1) && (this.focus == 4))) {
        this.cancelled = true;
      }
      // A non-empty buffer is committed to the account or password of the focused field. An empty
      // buffer only blanks displayText and leaves the stored values alone.
      if (length > 0) {
        this.displayText = this.text.toString();
        if (this.mode == 0) {
          if (this.focus == 0) {
            MainCanvas.account = this.displayText;
          } else if (this.focus == 1) {
            MainCanvas.password = this.displayText;
          }
        } else if ((this.mode == 1) && (this.focus == 0)) MainCanvas.account = this.displayText;
      }
      else {
        this.displayText = "";
      }
      if (this.mode == 2) {
        this.done = true;
      } else {
        // Login needs an account of at least 11 characters and a password of at least 6. Otherwise
        // focus returns to the first field that fails, with its stored text reloaded. For example,
        // a 7-character account "1380013" sends focus to 0 even when the password is valid.
        if ((this.mode == 0) && (this.focus == 4)) {
          boolean hasAcc = (MainCanvas.account != null) && (MainCanvas.account.length() >= 11);
          if ((hasAcc) && (MainCanvas.password != null) && (MainCanvas.password.length() >= 6)) this.done = true; else {
            this.text.setLength(0);
            if (!hasAcc) {
              this.text.append(MainCanvas.account);
              this.displayText = MainCanvas.account;
              this.focus = 0;
            } else {
              this.text.append(MainCanvas.password);
              this.displayText = MainCanvas.password;
              this.focus = 1;
            }
          }
        } else if (this.mode == 0) {
          // Confirming on either text field stores its text. From a text field, or from cancel at
          // 5, focus then jumps to the confirm button at 4 with an empty buffer.
          if (this.focus == 0) {
            MainCanvas.account = this.displayText;
          } else if (this.focus == 1) {
            MainCanvas.password = this.displayText;
          }
          this.text.setLength(0);
          this.focus = 4;
        }

        // Registration completes only with an account of 11 or more characters; otherwise focus
        // goes back to the account field.
        if ((this.mode == 1) && (this.focus == 3)) {
          if ((MainCanvas.account != null) && (MainCanvas.account.length() >= 11)) this.done = true; else
            this.focus = 0;
        } else if (this.mode == 1) {
          // From any other remaining item, including cancel at 4, the shown text becomes the
          // account and focus moves to confirm at 3.
          MainCanvas.account = this.displayText;
          this.focus = 3;
        }
      }
    } else if (MainCanvas.isKey(-7)) {
      if (this.mode == 2) {
        this.cancelled = true;
        return;
      }

      if (this.mode == 0) {
        if (this.focus == 5) this.cancelled = true; else {
          this.focus = 5;
        }
      }
      if (this.mode == 1) {
        if (this.focus == 4) this.cancelled = true; else
          this.focus = 4;
      }
    }
  }

  public final void paintDialog(Graphics g)
  {
    // Draws a fixed dialog in the 100-pixel square at (12,2). It contains a bordered entry box at
    // (22,35), the title, two key labels and the text with a blinking caret. Anchor 20 is
    // Graphics.TOP | Graphics.LEFT.
    ListMenu.fillBackground(12, 2, 100, 100, g);
    g.setColor(16776960);
    ListMenu.drawTiledBar(20, 36, 16, true, g);
    ListMenu.drawTiledBar(20 + 79, 36, 16, true, g);

    ListMenu.drawTiledBar(22, 35, 78, false, g);
    ListMenu.drawTiledBar(22, 35 + 16, 78, false, g);

    g.drawString(this.title, 22, 12, 20);
    g.drawString("取消", 22 + 60, 12 + 68, 20);
    g.drawString("确认", 22 - 2, 12 + 68, 20);

    if (++this.blinkCounter > 6) this.blinkCounter = 0;
    if (this.blinkCounter == 0)
      g.drawString(this.displayText + "|", 27, 37, 20);
    else {
      g.drawString(this.displayText, 27, 37, 20);
    }

    // The outer border bars are drawn last, so they sit over the background and the contents.
    ListMenu.drawTiledBar(12, -1, 100, false, g);
    ListMenu.drawTiledBar(12, 2, 100, false, g);
    ListMenu.drawTiledBar(12, 2 + 100, 100, false, g);

    ListMenu.drawTiledBar(12, 2, 100, true, g);
    ListMenu.drawTiledBar(12 + 98, 2, 100, true, g);
  }

  /**
   * Draws the buffer itself, not displayText, inside an 80-pixel box whose top-left corner is (px,
   * py).
   */
  public final void paintField(Graphics g, int px, int py)
  {
    if (++this.blinkCounter > 6) this.blinkCounter = 0;

    ListMenu.drawTiledBar(px - 2, py + 1, 16, true, g);
    ListMenu.drawTiledBar(px + 79, py + 1, 16, true, g);

    ListMenu.drawTiledBar(px, py, 80, false, g);
    ListMenu.drawTiledBar(px, py + 16, 80, false, g);

    if (this.blinkCounter == 0) g.drawString(this.text.toString() + "|", px + 2, py, 20);
    else g.drawString(this.text.toString(), px + 2, py, 20);
  }

  public final void paintForm(Graphics g) {
    int width = 128;
    // Subtraction binds tighter than >>, so this centres the 128-pixel form; a 176-pixel screen
    // gives left = 24.
    int left = (MainCanvas.screenWidth - width >> 1);

    g.setColor(0);
    // The field being edited is drawn through paintText with its caret. The other field is drawn
    // from its stored value, with the password shown as one asterisk per character.
    if (this.mode == 0) {
      g.drawImage(inputImage, left, 20, 0);

      if (this.focus == 0) {
        paintText(g, left + 31, 27);
        if (!MainCanvas.password.equals(""))
          g.drawSubstring("************", 0, MainCanvas.password.length(), left + 32, 50, 0);
      }
      else if (this.focus == 1) {
        if (MainCanvas.account != null) {
          g.drawString(MainCanvas.account, left + 32, 27, 0);
        }
        paintText(g, left + 31, 49);
      } else {
        if (MainCanvas.account != null) {
          g.drawString(MainCanvas.account, left + 32, 27, 0);
        }
        if (!MainCanvas.password.equals(""))
          g.drawSubstring("***********", 0, MainCanvas.password.length(), left + 32, 50, 0);
      }
      paintButtons(g, left, 20);
      g.setColor(0);
      g.drawString("登录", left + 13, 93, 0);
      g.drawString("取消", left + 88, 93, 0);
      return;
    }

    if (this.mode == 1)
    {
      // Builds the register layout from parts of inputImage. The full image goes at y 45 and a
      // filled panel covers the top. Clipped slices of the image then supply the top edge and the
      // field area.
      int bgcolor = 14077349;

      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      g.drawImage(inputImage, left, 45, 0);

      g.setColor(bgcolor);
      g.fillRect(left, 5, 127, 60);
      g.setClip(left, 5, 127, 6);

      g.drawImage(inputImage, left, 5, 0);
      g.setClip(left + 4, 71, 30, 22);
      g.drawImage(inputImage, left - 32 + 8, 66, 0);
      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

      String notice = "请输入真实手机号，密码将通过短信发送到该号码，完全免费注册，承诺不会被用作任何其他用途";

      // fontInfo packs the character width in bits 5..9 and the line height in bits 0..4. With
      // width 12 and height 14, a line holds 128 / 12 = 10 characters and a page holds 54 / 14 = 3
      // lines. A 43-character notice then needs 5 lines and must scroll.
      int charsPerLine = 128 / (MainCanvas.fontInfo >> 5 & 0x1F);
      int len = notice.length();
      int totalLines = len / charsPerLine + (len % charsPerLine == 0 ? 0 : 1);
      int lineHeight = MainCanvas.fontInfo & 0x1F;
      int pageLines = 54 / lineHeight;
      int textX = left;
      int firstLine = 1; int offset = 5;

      g.setColor(0);
      g.setClip(left + 4, 5, 126, 70);

      int firstPageEnd = 84;
      int secondPageEnd = 168;

      // when the notice does not fit, scroll through it page by page
      GameState.scrollCounter = (++GameState.scrollCounter & 0xFF);
      if (totalLines > pageLines) {
        if (GameState.scrollCounter < firstPageEnd) {
          firstLine = 1;
          if ((GameState.scrollCounter > firstPageEnd + 1 - lineHeight - lineHeight) && ((GameState.scrollCounter & 0x1) == 0)) offset--;
        } else if (GameState.scrollCounter < secondPageEnd) {
          firstLine = 2;
          if ((GameState.scrollCounter > secondPageEnd + 1 - lineHeight - lineHeight) && ((GameState.scrollCounter & 0x1) == 0)) offset--;
        }
        else {
          firstLine = 3;
        }
      }
      // Line numbers are 1-based. At most pageLines lines are drawn, and drawing stops after the
      // last line of the notice.
      for (int line = firstLine; (line <= totalLines) && (line - firstLine < pageLines); line++) {
        // The last line is shorter than charsPerLine, so it is drawn from its start to the end of
        // the string.
        if (line * charsPerLine > len) g.drawString(notice.substring(line * charsPerLine - charsPerLine), textX + 4, offset, 0); else
          g.drawSubstring(notice, line * charsPerLine - charsPerLine, charsPerLine, textX + 4, offset, 0);
        offset += lineHeight;
      }
      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      // textX is shifted 8 pixels left for the label and the phone field. The buttons and their
      // labels add the 8 back, so they line up with left.
      textX -= 8;
      g.drawString("手机号:", textX + 12, 55, 0);
      g.setColor(16777215);
      if (this.focus == 0) paintText(g, textX + 15, 72); else {
        if (MainCanvas.account != null) {
          g.drawString(MainCanvas.account, textX + 16, 72, 0);
        }
      }
      paintButtons(g, textX + 8, 35);
      g.setColor(0);
      g.drawString("注册", textX + 13 + 8, 108, 0);
      g.drawString("取消", textX + 88 + 8, 108, 0);
    }
  }

  /**
   * Draws the two server radio buttons and the confirm and cancel buttons for mode 0 or 1. The
   * radios are at focus 2 and 3 in mode 0, or at 1 and 2 in mode 1, where they are drawn 10 pixels
   * lower. A square marks the focused radio, and a dot marks MainCanvas.serverIndex, with the two
   * positions 56 pixels apart; index 1 puts the dot at px + 73.
   */
  private void paintButtons(Graphics g, int px, int py) {
    int focusIndex = 0;
    int focusYAdj = 0;
    if (this.mode == 0) focusIndex = 2; else if (this.mode == 1) {
      focusIndex = 1; focusYAdj = 10;
    }

    if (this.focus == focusIndex) g.drawRect(px + 12, py + 45 + focusYAdj, 13, 13);
    else if (this.focus == focusIndex + 1) g.drawRect(px + 69, py + 45 + focusYAdj, 13, 13);

    g.setColor(0);
    g.fillArc(px + 17 + MainCanvas.serverIndex * 56, py + 49 + focusYAdj, 6, 6, 0, 360);

    ListMenu.drawFrame(g, px + 5, py + 70, 0);
    ListMenu.drawFrame(g, px + 5 + 75, py + 70, 0);
    g.setColor(14077349);

    g.fillRect(px + 7, py + 70 + 3, 36, 16);
    g.fillRect(px + 77 + 5, py + 70 + 3, 36, 16);

    g.setColor(16777215);

    // The confirm and cancel buttons follow the radios, at focus 4 and 5 in mode 0 or at 3 and 4
    // in mode 1. The focused button is filled white.
    if (this.mode == 0) focusIndex = 4; else if (this.mode == 1) focusIndex = 3;

    if (this.focus == focusIndex) g.fillRect(px + 7, py + 70 + 3, 36, 16);
    else if (this.focus == focusIndex + 1) g.fillRect(px + 77 + 5, py + 70 + 3, 36, 16);
  }

  /**
   * Advances the shared blink counter and draws displayText, adding a '|' caret when the counter
   * is 0.
   */
  public final void paintText(Graphics g, int px, int py)
  {
    if (++this.blinkCounter > 6) this.blinkCounter = 0;
    if (this.blinkCounter == 0)
      g.drawString(this.displayText + "|", px + 1, py, 20);
    else
      g.drawString(this.displayText, px + 1, py, 20);
  }
}
