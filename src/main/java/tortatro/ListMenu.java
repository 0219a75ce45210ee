/*
 * A three-level menu and text-panel widget for a key-driven canvas. Level 0 is a row of top items,
 * level 1 is a column of entries from the group of the selected item, and level 2 is either a list
 * of options or a page of detail text. setItems picks a layout by mode and resets the cursors, and
 * setOptions or setDetails fill level 2. handleKey turns the pressed key into focus changes,
 * cursor moves and result flags, and paint draws the current state each frame. Images, layout
 * origins, the flags and the animation counter are static, so every instance shares them.
 */
package tortatro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Modes as the code treats them: 1 is a single centred item with side arrows, 2 a title over a
 * text panel, 3 a full-screen detail page, 5 and 7 a vertical framed list, 8 a tab strip, 0 and 4
 * a header with a column, and 6 a panel whose text scrolls by itself.
 */
public final class ListMenu {
	/**
	 * Pixels by which unselected mode 8 option rows are shifted left in drawDetails.
	 */
	protected static byte nameIndent;
	/**
	 * Sheet of 15 by 15 face cells, five per row, used by drawIcon and by the picker overlay in
	 * paint.
	 */
	protected static Image faceImage;
	/**
	 * Origin of the header, panel or list, set per mode by setItems; drawDetails also places its
	 * panel at baseX.
	 */
	private static int baseX;
	private static int baseY;
	/**
	 * Extra horizontal shift for header text and mode 8 tabs: 35 in mode 2 and 4 in mode 8,
	 * cleared by reset at level 0.
	 */
	private int offsetX;
	/**
	 * Origin of the level 1 column drawn by drawColumn.
	 */
	private static int subX;
	private static int subY;
	/**
	 * Top of the level 2 panel drawn by drawDetails.
	 */
	private static int contentY;
	/**
	 * Row pitch in pixels; setItems divides by it, so it must be nonzero before the first call.
	 */
	protected static int lineHeight;
	private String[] items;
	private String[] details;
	protected boolean detailMode;
	/**
	 * Level 1 entries, one array per level 0 item; modes 6 and 8 count level 1 from groups[0]
	 * only.
	 */
	private String[][] groups;
	private String[] options;
	protected static Image promoImage;
	/**
	 * When set, mode 2 takes 42 pixels off its row count, and drawDetails draws promoImage in that
	 * space if it is not null.
	 */
	protected static boolean pickerOpen;
	/**
	 * When set and no promo header is shown, drawDetails draws the GameState badge and a short
	 * bar.
	 */
	protected static boolean hasIcon;
	protected static String title;
	/**
	 * Hints parallel to options, read by getHint at the level 2 cursor.
	 */
	private String[] tips;
	/**
	 * Selected index per level: 0 for items, 1 for the current group, 2 for options or details.
	 */
	protected int[] cursor = new int[3];
	/**
	 * First visible row per level, indexed the same way as cursor.
	 */
	private int[] scroll = new int[3];
	protected static Image cornerImage;
	/**
	 * Index 0 is the tile repeated by drawTiledBar, and index 1 is the frame end used by drawFrame
	 * for style 0.
	 */
	protected static Image[] borderImages = new Image[2];
	protected static Image arrowImage;
	/**
	 * Rows that fit in the list or panel, computed by setItems from the screen height; moveCursor
	 * pages detail text by it.
	 */
	private int visibleCount;
	protected int mode;
	/**
	 * Result flags of the last handleKey call: moved is set when the back key takes its back-out
	 * branch, and confirmed when a select key completes; both are cleared at the start of every
	 * call.
	 */
	protected static boolean moved;
	protected static boolean confirmed;
	/**
	 * Set together with confirmed and cleared when the cursor moves or focus steps down;
	 * drawDetails picks its prompt by it.
	 */
	protected static boolean okHandled;
	/**
	 * Frame counter shared by the mode 6 auto-scroll and the options marquee in drawDetails;
	 * moveCursor sets it to 4 at level 2.
	 */
	private static int tick;
	/**
	 * Level that keys act on, from 0 to 2; it is also the index into cursor and scroll.
	 */
	protected int focus;
	/**
	 * Tile built on the first alpha-capable fillBackground call and reused afterwards.
	 */
	private static Image overlayImage;

	/**
	 * Loads the shared images. A failed load is appended to Panel.log, images loaded before it
	 * stay set, and the ones after it keep their previous values.
	 */
	public ListMenu() {
		try {
			arrowImage = MainCanvas.loadPng("/res/arrow.png");
			cornerImage = MainCanvas.loadPng("/res/corner0.png");

			for (int i = 0; i < 2; ++i) {
				borderImages[i] = MainCanvas
						.loadPng("/res/border" + i + ".png");
			}

			faceImage = MainCanvas.loadPng("/res/face.png");
		} catch (Exception e) {
			Panel.log.append("img:" + e.toString());
		}
	}

	/**
	 * Reads MainCanvas.pressedKey once per call. Any exception raised inside, for example from
	 * moveCursor on a missing array, is swallowed and ends the call.
	 */
	protected final void handleKey() {
		try {
			ListMenu.confirmed = false;
			ListMenu.moved = false;
			// Mode 1 has only the single-item row, so every key starts at level 0.
			if (this.mode == 1) {
				this.focus = 0;
			}

			// Number keys 4, 2, 6, 8 and 5 are handled like the internal codes 1 to 4 and 8 in the
			// same cases.
			switch (MainCanvas.pressedKey) {
			// In modes 8 and 4 at level 1, this key jumps to level 2. Elsewhere it first leaves
			// detail text; otherwise it steps focus one level toward 0, and mode 4 goes straight
			// to 0 when there is more than one item.
			case -7:
				if ((this.mode != 8 && this.mode != 4) || this.focus != 1) {
					ListMenu.moved = true;
					if (this.detailMode) {
						this.detailMode = false;
						this.details = null;
						// With no option list under the details, focus also drops a level.
						if (this.options == null && this.focus > 0) {
							--this.focus;
						}
						break;
					}

					if (this.mode == 4) {
						if (this.items != null && this.items.length > 1) {
							this.focus = 0;
						}
						break;
					}

					if (this.focus > 0) {
						--this.focus;
						break;
					}
					break;
				}

				this.focus = 2;
				break;
			case -6:
			case 8:
			case Canvas.KEY_NUM5:
				// In mode 8 on any tab except index 3, and in mode 4 unless GameState.lastKey is
				// 13, select cycles focus from 0 to 2 to 1 and confirms only at level 1. Every
				// other case confirms at once.
				if (this.mode == 8 && this.cursor[0] != 3
						|| this.mode == 4 && GameState.lastKey != 13) {
					if (this.focus == 2) {
						this.focus = 1;
					} else if (this.focus == 0) {
						this.focus = 2;
					} else {
						ListMenu.confirmed = true;
						ListMenu.okHandled = true;
					}
					break;
				}

				ListMenu.confirmed = true;
				ListMenu.okHandled = true;
				break;
			case 1:
			case Canvas.KEY_NUM4:
				// Ignored in mode 2. In mode 0 at level 1, reset drops the level 2 list before the
				// column moves. In mode 8 away from level 0 and 1, the tab cursor moves directly
				// and pulls scroll[0] back with it.
				if (this.mode != 2) {
					if (this.mode == 0 && this.focus == 1) {
						this.reset();
						this.moveCursor(-1);
					} else if (this.focus == 0) {
						this.moveCursor(-1);
					} else if (this.mode == 8 && this.focus != 1
							&& this.cursor[0] > 0) {
						--this.cursor[0];
						if (this.scroll[0] > 0) {
							--this.scroll[0];
						}
					}
				}
				break;
			case 2:
			case Canvas.KEY_NUM2:
				// Modes 7 and 5 are vertical lists, so this key moves their level 0 cursor back.
				if (this.mode != 7 && this.mode != 5) {
					// At the start of level 1, focus returns to level 0. Modes 8 and 4 and
					// single-item menus stay put. Mode 0 always takes this path, even mid-column,
					// because its column is horizontal.
					if (this.focus == 1) {
						if (this.mode != 8 && this.mode != 4) {
							this.reset();
						}

						if (this.mode != 0 && this.cursor[this.focus] != 0) {
							this.moveCursor(-1);
						} else {
							if (this.mode == 8 || this.mode == 4
									|| this.items == null
									|| this.items.length <= 1) {
								return;
							}

							this.focus = 0;
						}
					} else if (this.focus == 2) {
						if (this.cursor[this.focus] == 0) {
							if (this.mode == 0) {
								this.focus = 1;
							} else {
								if (this.items == null
										|| this.items.length <= 1) {
									return;
								}

								this.focus = 0;
							}
						} else {
							this.moveCursor(-1);
						}
					}
				} else {
					this.focus = 0;
					this.moveCursor(-1);
				}
				break;
			case 3:
			case Canvas.KEY_NUM6:
				if (this.mode != 2) {
					if (this.focus == 0) {
						this.moveCursor(1);
					} else if (this.mode == 0 && this.focus == 1) {
						this.reset();
						this.moveCursor(1);
					} else if (this.mode == 8 && this.focus != 1
							&& this.cursor[0] < this.items.length - 1) {
						++this.cursor[0];
						if (this.cursor[0] == 3) {
							this.scroll[0] = 1;
						} else if (this.cursor[0] == 4) {
							this.scroll[0] = 2;
						}
					}
				}
				break;
			case 4:
			case Canvas.KEY_NUM8:
				if (this.mode != 7 && this.mode != 5) {
					// Mode 0 enters its column from level 0, and modes 4 and 8 go from level 0
					// straight to level 2. Every other case moves the cursor of the current level
					// forward.
					if (this.mode == 0 && this.focus == 0) {
						this.focus = 1;
						ListMenu.okHandled = false;
					} else if (this.focus == 2) {
						this.moveCursor(1);
					} else if (this.mode != 4 && this.mode != 8
							|| this.focus != 0) {
						this.moveCursor(1);
					} else {
						this.focus = 2;
						ListMenu.okHandled = false;
					}
				} else {
					this.focus = 0;
					this.moveCursor(1);
				}
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Restores a saved position. Choosing level 0 clears the column cursor and every scroll
	 * offset; other levels keep the scrolls and take subIndex as the column cursor. cursor[2] is
	 * never touched.
	 */
	protected final void setSelection(int newFocus, int itemIndex, int subIndex) {
		this.focus = newFocus;
		this.cursor[0] = itemIndex;
		if (newFocus != 0) {
			this.cursor[1] = subIndex;
		} else {
			this.cursor[1] = 0;
			this.scroll[0] = 0;
			this.scroll[1] = 0;
			this.scroll[2] = 0;
		}

	}

	/**
	 * Resets focus and the lower cursors, then lays out for newMode; scroll[0] is cleared only for
	 * modes 7 and 5. Example for mode 7 on a 208-pixel screen with lineHeight 16: (208 - 10 - 16)
	 * / 16 - 2 = 9 rows, capped to 6.
	 */
	protected final void setItems(final int newMode, final String[] newItems, final String[][] newGroups) {
		this.focus = 0;
		// reset runs with focus 0 and before the new mode is stored. It therefore clears both
		// lower cursors, scroll[1] and scroll[2], and drops the previous options or details.
		this.reset();
		this.mode = newMode;
		this.items = newItems;
		this.groups = newGroups;
		this.offsetX = 0;
		baseX = 0;
		baseY = 0;
		if (this.mode == 7 || this.mode == 5) {
			if (this.mode == 7) {
				baseX = MainCanvas.screenWidth - 45;
			} else {
				baseX = (MainCanvas.screenWidth >> 1) - 20;
			}

			baseY = 10;
			this.visibleCount = (MainCanvas.screenHeight - baseY - lineHeight)
					/ lineHeight - 2;
			if (this.visibleCount > 6) {
				this.visibleCount = 6;
			}

			this.scroll[0] = 0;
		} else if (this.mode != 0 && this.mode != 4) {
			if (this.mode == 1) {
				// Shift binds looser than minus, so this is (screenWidth - 2 * (fontInfo & 31)) /
				// 2, centring a width of twice the low five bits of fontInfo.
				baseX = MainCanvas.screenWidth
						- ((MainCanvas.fontInfo & 31) << 1) >> 1;
				baseY = MainCanvas.screenHeight - 30;
				this.visibleCount = 1;
			} else if (this.mode == 2) {
				baseX = 0;
				baseY = 0;
				contentY = 25;
				// The 42 pixels match the header drawDetails reserves for promoImage. On a
				// 208-pixel screen with lineHeight 16 this gives (208 - 25 - 16 - 42) / 16 - 1 = 6
				// rows instead of 9.
				if (pickerOpen) {
					this.visibleCount = (MainCanvas.screenHeight - contentY
							- lineHeight - 42)
							/ lineHeight - 1;
				} else {
					this.visibleCount = (MainCanvas.screenHeight - contentY - lineHeight)
							/ lineHeight - 1;
				}

				if (this.visibleCount < 1) {
					this.visibleCount = 1;
				}

				this.offsetX = 35;
				this.focus = 2;
			} else if (this.mode == 8) {
				subX = (MainCanvas.screenWidth >> 1) - 20;
				subY = 10;
				// The panel starts just below the one-line tab strip.
				contentY = lineHeight + 2;
				this.offsetX = 4;
				this.visibleCount = (MainCanvas.screenHeight - contentY - lineHeight - 6)
						/ lineHeight;
			} else {
				// Remaining modes, such as 3 and 6, start on level 2 with a full-screen row count.
				this.focus = 2;
				this.visibleCount = MainCanvas.screenHeight / lineHeight - 1;
			}
		} else {
			baseX = 0;
			baseY = 0;
			subX = (MainCanvas.screenWidth >> 1) - 20;
			// Mode 0 leaves a taller gap between header and panel for its horizontal column.
			if (this.mode == 0) {
				subY = 23;
				contentY = 44;
			} else {
				subY = 8;
				contentY = 27;
			}

			this.visibleCount = (MainCanvas.screenHeight - contentY - lineHeight)
					/ lineHeight - 1;
		}

	}

	/**
	 * Clears level 2. In detail mode it drops only the detail text, so the option list underneath
	 * shows again; otherwise it drops options and tips. At focus 0 it also rewinds levels 0 and 1
	 * but leaves scroll[0] as is.
	 */
	protected final void reset() {
		this.scroll[2] = 0;
		this.cursor[2] = 0;
		if (this.detailMode) {
			this.details = null;
			this.detailMode = false;
		} else {
			this.options = null;
			this.tips = null;
		}

		if (this.focus == 0) {
			this.scroll[1] = 0;
			this.cursor[0] = 0;
			this.cursor[1] = 0;
			this.offsetX = 0;
		}

	}

	/**
	 * Gives the string "-1", not null, when tips is missing or has no entry at the level 2 cursor.
	 */
	protected final String getHint() {
		return this.tips != null && this.tips[this.cursor[2]] != null ? this.tips[this.cursor[2]]
				: "-1";
	}

	/**
	 * Installs a new level 2 list and leaves detail mode. Mode 8 keeps its current focus while
	 * other modes move to level 2; scroll[2] is not rewound here.
	 */
	protected final void setOptions(final String[] newOptions, final String[] newTips) {
		this.options = newOptions;
		this.tips = newTips;
		if (this.mode != 8) {
			this.focus = 2;
		}

		this.detailMode = false;
		this.cursor[2] = 0;
	}

	/**
	 * Shows detail text over the options without discarding them, so reset or the back key return
	 * to the list. cursor[2] keeps its value.
	 */
	protected final void setDetails(final String[] newDetails) {
		this.details = newDetails;
		this.detailMode = true;
		this.focus = 2;
		this.scroll[2] = 0;
	}

	/**
	 * Moves the focused level's cursor by step within that level's entry count and keeps scroll in
	 * step. Below 0 it clamps, or wraps to the end in modes 7 and 1. Past the end it wraps to 0 in
	 * those modes; otherwise the cursor is left unchanged unless it already lay beyond the count.
	 * Example: mode 7, ten items, six visible, cursor 0 and step -1 give cursor 9 and scroll 4.
	 */
	private void moveCursor(int step) {
		int count = 0;
		if (this.focus == 2) {
			tick = 4;
		}
		okHandled = false;
		if (this.focus == 0) {
			count = this.items.length;
		} else if (this.focus == 1) {
			// Modes 6 and 8 share one column, groups[0], for every level 0 item.
			if (this.mode != 6 && this.mode != 8) {
				count = this.groups[this.cursor[0]].length;
			} else {
				count = this.groups[0].length;
			}
		} else if (this.mode != 3 && (this.focus != 2 || !this.detailMode)) {
			if (this.options != null) {
				count = this.options.length;
			}
		} else {
			count = this.details.length;
		}

		// detail text pages by a whole screen at a time
		if ((this.mode == 3 || this.focus == 2 && this.detailMode)
				&& count > this.visibleCount) {
			step *= this.visibleCount;
		}

		int target;
		if ((target = this.cursor[this.focus] + step) < 0) {
			this.cursor[this.focus] = 0;
			if (this.mode == 7 || this.mode == 1) {
				this.cursor[this.focus] = count - 1;
			}

			// After wrapping to the last entry, scroll so that it sits on the final page.
			if (this.cursor[this.focus] >= this.visibleCount) {
				this.scroll[this.focus] = count - this.visibleCount;
			}
		} else if (target >= count) {
			if (this.mode == 7 || this.mode == 1) {
				this.scroll[this.focus] = 0;
				this.cursor[this.focus] = 0;
				return;
			}

			if (this.cursor[this.focus] > count) {
				this.cursor[this.focus] = count - this.visibleCount;
			}
		} else {
			this.cursor[this.focus] = target;
			// Scroll along once the cursor passes the visible rows. The level 1 column scrolls
			// earlier, from index 3 in mode 0 and from index 4 in any mode.
			if (this.cursor[this.focus] >= this.visibleCount
					|| this.mode == 0
					&& this.focus == 1
					&& this.cursor[this.focus] >= 3
					|| this.cursor[this.focus] >= 4
					&& this.focus == 1) {
				this.scroll[this.focus] += step;
				return;
			}

			// Mode 8 tabs scroll while moving past tab 2 until scroll reaches 2. Other in-range
			// moves that do not scroll reset the scroll to 0.
			if (this.mode == 8 && this.focus == 0
					&& this.cursor[this.focus] > 2) {
				if (this.scroll[this.focus] < 2) {
					this.scroll[this.focus] += step;
					return;
				}
			} else {
				this.scroll[this.focus] = 0;
			}
		}

	}

	protected final int getCursor(final int level) {
		return this.cursor[level];
	}

	/**
	 * Sets scroll[2] to base + delta only when the level 2 cursor is past the first page and the
	 * sum is not negative.
	 */
	protected final void scrollDetail(final int base, final int delta) {
		if (this.cursor[2] >= this.visibleCount && base + delta >= 0) {
			this.scroll[2] = base + delta;
		}

	}

	protected final int getScroll(final int level) {
		return this.scroll[level];
	}

	/**
	 * -1 marks a missing array. Level 1 counts the current item's group in every mode, whereas
	 * moveCursor counts groups[0] in modes 6 and 8.
	 */
	protected final int getItemCount(final int level) {
		if (level == 0) {
			return this.items == null ? -1 : this.items.length;
		} else if (level == 1) {
			return this.groups != null && this.groups[this.cursor[0]] != null ? this.groups[this.cursor[0]].length
					: -1;
		} else {
			return this.options == null ? -1 : this.options.length;
		}
	}

	/**
	 * Full text of the entry under the level's cursor. Only mode 6 reads level 1 from groups[0]
	 * here, while getItemName does so for mode 8 as well.
	 */
	protected final String getItem(final int level) {
		return level == 0 ? this.items[this.cursor[level]]
				: (level == 1 ? (this.mode == 6 ? this.groups[0][this.cursor[level]]
						: this.groups[this.cursor[0]][this.cursor[level]])
						: this.options[this.cursor[level]]);
	}

	protected final void setCurrentOption(final String value) {
		this.options[this.cursor[2]] = value;
	}

	protected final String getItemName(final int level) {
		String name;
		if (level == 0) {
			name = this.items[this.cursor[level]];
		} else if (level == 1) {
			if (this.mode == 6 || this.mode == 8) {
				name = this.groups[0][this.cursor[level]];
			} else {
				name = this.groups[this.cursor[0]][this.cursor[level]];
			}
		} else {
			name = this.options[this.cursor[level]];
		}

		// strip everything from the first '('
		final int bracket;
		// Example: "Sword(3)" gives "Sword"; a name with no '(' is returned whole, and one
		// starting with '(' becomes empty.
		if ((bracket = name.indexOf(40)) != -1) {
			name = name.substring(0, bracket);
		}

		return name;
	}

	// Draws text in which "@n" (n = 0..9) switches the colour; "@0" restores the base colour.
	protected static final void drawColoredText(final Graphics g,
			final int color, final String text, final int x, final int y) {
		// Example "ab@1cd": "ab" is drawn in the base colour, code 1 then sets getColorCode(1),
		// and "cd" follows at the measured width of "ab".
		final int length = text.length();
		int marker;
		if ((marker = text.indexOf("@")) == -1 || marker == length - 1) {
			g.setColor(color);
			g.drawString(text, x, y, 0);
			return;
		}
		char digit;
		int start = 0;
		int at = marker;
		int drawX;
		if (marker > 0) {
			g.setColor(color);
			g.drawSubstring(text, 0, marker, x, y, 0);
			drawX = x + MainCanvas.font.substringWidth(text, 0, marker);
			// If another @ with a digit follows immediately, jump to it so both markers are
			// skipped and the later colour wins.
			if ((start = marker + 2) < length - 1
					&& (digit = text.charAt(start + 1)) >= '0' && digit <= '9'
					&& text.charAt(start) == '@') {
				at = start;
				start += 2;
			}
		} else {
			drawX = x;
			if (marker == 0) {
				start += 2;
				if (2 < length - 1 && (digit = text.charAt(3)) >= '0'
						&& digit <= '9' && text.charAt(2) == '@') {
					at = 2;
					start += 2;
				}
			}
		}

		while (start < length && at != -1) {
			int code;
			if ((code = text.charAt(at + 1) - 48) == 0) {
				g.setColor(color);
			} else if (code > 0 && code < 10) {
				g.setColor(getColorCode(code));
			} else if (start > 0) {
				--start;
			}

			// With no later marker, the rest is drawn; at is then -1, so the loop ends.
			if ((at = text.indexOf("@", at + 1)) == -1 || at <= start) {
				g.drawSubstring(text, start, length - start, drawX, y, 0);
				continue;
			}

			g.drawSubstring(text, start, at - start, drawX, y, 0);
			drawX += MainCanvas.font.substringWidth(text, start, at - start);
			if ((start = at + 2) < length - 1
					&& (digit = text.charAt(start + 1)) >= '0' && digit <= '9'
					&& text.charAt(start) == '@') {
				at = start;
				start += 2;
				// A marker at the very end has no text after it, so its colour is applied here and
				// stays set on g.
				if (start == length) {
					g.setColor(getColorCode(digit - '0'));
				}
			}
		}

	}

	/**
	 * Fixed RGB values for codes 1 to 9; any other code gives 0. drawColoredText handles code 0
	 * itself with the base colour.
	 */
	private static int getColorCode(final int code) {
		switch (code) {
		case 1:
			return 16711680;
		case 2:
			return 16711935;
		case 3:
			return 16763904;
		case 4:
			return 8388736;
		case 5:
			return 2077938;
		case 6:
			return 16751052;
		case 7:
			return 65280;
		case 8:
			return 65535;
		case 9:
			return 8421376;
		default:
			return 0;
		}
	}

	/**
	 * The shadow goes first, one pixel down and right, so the text covers it; null text draws
	 * nothing.
	 */
	protected static final void drawShadowText(final Graphics g,
			final int color, final int shadowColor, final String text, final int x,
			final int y) {
		if (text != null) {
			g.setColor(shadowColor);
			g.drawString(text, x + 1, y + 1, 0);
			g.setColor(color);
			g.drawString(text, x, y, 0);
		}

	}

	/**
	 * Boxed cell made of a background, an end image at each side from borderImages[style + 1], and
	 * tiled bars along top and bottom. Styles 3 and 4 size themselves to the font and reuse the
	 * style 0 end image; with 12 in bits 5 to 9 of fontInfo they are 30 and 33 wide. They also
	 * leave a clip set that the caller must reset.
	 */
	protected static final void drawFrame(final Graphics g, final int x,
			final int y, int style) {
		int width;
		int height;
		if (style == 0) {
			width = 40;
			height = 19;
		} else if (style == 1) {
			width = 27;
			height = 27;
		} else if (style == 3) {
			width = ((MainCanvas.fontInfo >> 5 & 31) << 1) + 6;
			height = lineHeight + 2;
			style = 0;
			g.setClip(x - 3, y, width + 6, height + 1);
		} else if (style == 4) {
			width = ((MainCanvas.fontInfo >> 5 & 31) << 1) + 9;
			height = lineHeight + 2;
			style = 0;
			g.setClip(x - 3, y, width + 6, height + 1);
		} else {
			width = 37;
			height = 37;
		}

		fillBackground(x, y, width, height + 1, g);
		g.drawImage(borderImages[style + 1], x - 1, y, 0);
		GameState.drawAnchored(g, borderImages[style + 1], x + width - 6,
				y, 4);
		drawTiledBar(x + 2, y, width - 6, false, g);
		drawTiledBar(x + 2, y + height, width - 6, false, g);
	}

	/**
	 * Draws the layout for the current mode, then the face picker while MainCanvas.navigating is
	 * set. Exceptions are printed and end the frame.
	 */
	protected final void paint(final Graphics g) {
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

		try {
			if (this.mode != 7 && this.mode != 5) {
				if (this.mode == 1) {
					int textWidth = g.getFont().stringWidth(this.items[this.cursor[0]])
							+ 5;
					drawShadowText(g, 16765440, 0, this.items[this.cursor[0]],
							baseX, baseY);
					if (this.cursor[0] == 0) {
						// (frameTick & 7) < 4 holds for four of every eight frames, giving a
						// blink. At index 0 the right arrow blinks and the left stays; at index 4
						// it is the reverse; elsewhere both blink.
						if ((GameState.frameTick & 7) < 4) {
							g.drawImage(arrowImage, baseX + textWidth, baseY, 0);
						}

						GameState.drawAnchored(g, arrowImage, baseX - 16,
								baseY, 4);
					} else if (this.cursor[0] == 4) {
						if ((GameState.frameTick & 7) < 4) {
							GameState.drawAnchored(g, arrowImage, baseX - 16,
									baseY, 4);
						}

						g.drawImage(arrowImage, baseX + textWidth, baseY, 0);
					} else if ((GameState.frameTick & 7) < 4) {
						GameState.drawAnchored(g, arrowImage, baseX - 16,
								baseY, 4);
						g.drawImage(arrowImage, baseX + textWidth, baseY, 0);
					}
				} else if (this.mode == 3) {
					final int end = this.scroll[2] + this.visibleCount;
					drawPanel(g, baseX, baseY, MainCanvas.screenWidth - 30,
							MainCanvas.screenHeight - 14);
					if (this.details == null) {
						return;
					}

					final int count = this.details.length;
					int fontWidth = (MainCanvas.fontInfo >> 5 & 31) << 1;
					int titleX = MainCanvas.screenWidth - 6 - fontWidth >> 1;
					drawShadowText(g, 268105860, 0, this.items[0], baseX + titleX,
							baseY + 8);
					// Detail rows start two rows down, below the title taken from items[0].
					int line = 2;

					for (int row = this.scroll[2]; row < end && row < count; ++row) {
						drawShadowText(g, 268105860, 0, this.details[row], baseX
								+ 5, baseY - 2 + lineHeight * line++);
					}
				} else if (this.mode == 2) {
					drawPanel(g, baseX, baseY, MainCanvas.screenWidth - 30, 12);
					int titleX = (MainCanvas.screenWidth >> 1)
							- (MainCanvas.font.stringWidth(this.items[0]) >> 1);
					drawShadowText(g, 268105860, 0, this.items[0], baseX
							+ titleX, baseY + 6);
					this.drawDetails(g);
				} else {
					if (this.items != null) {
						if (this.mode == 8) {
							int selectedColor = 16765440;
							// The selected tab flashes white while focus is on the strip.
							if (this.focus == 0
									&& (GameState.frameTick & 15) < 8) {
								selectedColor = 16777215;
							}

							final int tabWidth = ((MainCanvas.fontInfo >> 5 & 31) << 1) + 8;
							int last = this.scroll[0] + 3;
							int stop = last > this.items.length ? this.items.length
									: last;
							// Unselected tabs are drawn first, then the selected one with the
							// wider style 4 frame shifted 3 pixels left so it overlaps its
							// neighbours. Example: tabWidth = 2 * 12 + 8 = 32, so with scroll 1
							// and cursor 2 the selected frame starts at offsetX + 32 - 3.
							for (int tab = this.scroll[0]; tab < stop; ++tab) {
								int tabX = tabWidth
										* (tab - this.scroll[0]);
								if (tab != this.cursor[0]) {
									drawFrame(g, this.offsetX + tabX, baseY, 3);
									drawShadowText(g, 16777215, 0,
											this.items[tab], this.offsetX
													+ 2 + tabX, baseY + 2);
								}
							}

							int selectedX = tabWidth
									* (this.cursor[0] - this.scroll[0]);
							drawFrame(g, this.offsetX + selectedX - 3, baseY, 4);
							drawShadowText(g, selectedColor, 0,
									this.items[this.cursor[0]], this.offsetX
											+ 2 + selectedX, baseY);
							// Clears the clip left by the style 3 and 4 frames.
							g.setClip(0, 0, MainCanvas.screenWidth,
									MainCanvas.screenHeight);
						} else {
							drawPanel(g, baseX, baseY, MainCanvas.screenWidth
									- 30, 12);
							int textWidth = MainCanvas.font.stringWidth(this.items[this.cursor[0]]);
							int textX = MainCanvas.screenWidth - 10 - textWidth >> 1;
							// Arrows point only where more items exist; a single item gets one
							// blinking arrow at the left edge.
							if (this.focus == 0) {
								if (this.items.length == 1) {
									if ((GameState.frameTick & 15) < 8) {
										GameState.drawAnchored(g, arrowImage,
												0, 15, 3);
									}
								} else if (this.cursor[0] == 0) {
									if ((GameState.frameTick & 7) < 4) {
										g.drawImage(arrowImage, this.offsetX
												+ baseX + textX + textWidth + 4,
												baseY + 5, 0);
									}
								} else if (this.cursor[0] == this.items.length - 1) {
									if ((GameState.frameTick & 7) < 4) {
										GameState.drawAnchored(g, arrowImage,
												this.offsetX + baseX + textX
														- 15, baseY + 5, 4);
									}
								} else if ((GameState.frameTick & 7) < 4) {
									GameState.drawAnchored(g, arrowImage,
											this.offsetX + baseX + textX - 15,
											baseY + 5, 4);
									g.drawImage(arrowImage, this.offsetX
											+ baseX + textX + textWidth + 4, baseY + 5,
											0);
								}
							}

							drawShadowText(g, 16765440, 0,
									this.items[this.cursor[0]], this.offsetX
											+ baseX + textX, baseY + 4);
						}
					}

					this.drawDetails(g);
					if (this.groups != null) {
						// Modes other than 8 and 4 always draw the column across the screen; modes
						// 8 and 4 show it as a vertical list only while level 1 has focus.
						if (this.mode != 8 && this.mode != 4) {
							drawColumn(g, false);
						} else if (this.focus == 1) {
							drawColumn(g, true);
						}
					}
				}
			} else {
				// Each row is a style 0 frame placed 22 pixels below the previous one, and the
				// selected row is highlighted.
				int rowY = 0;
				final int end = this.scroll[0] + this.visibleCount;
				final int count = this.items.length;
				final int stop = end > count ? count : end;
				for (int row = this.scroll[0]; row < stop; ++row) {
					drawFrame(g, baseX, baseY + rowY - 3, 0);
					if (this.cursor[0] == row) {
						drawHighlight(g, baseX + 3, baseY + rowY, 34);
						drawShadowText(g, 16765440, 0, this.items[row], baseX
								+ 6, baseY + rowY);
					} else {
						drawShadowText(g, 16777215, 0, this.items[row], baseX
								+ 6, baseY + rowY);
					}
					rowY += 22;
				}
			}

			// face picker overlay: 5 faces per row, 15x15 each
			if (MainCanvas.navigating) {
				// While the picker is up, focus is forced to level 2 on every frame. Example:
				// MainCanvas.cursor 7 outlines column 2, row 1, at pickerX + 30, 65.
				this.focus = 2;

				final int pickerX = MainCanvas.screenWidth - 75 >> 1;
				g.setColor(16777215);
				g.fillRect(pickerX, 50, 75, 30);
				g.setColor(0);
				g.drawRect(pickerX, 50, 75, 30);
				g.drawImage(faceImage, pickerX, 50, 0);
				g.setColor(0);
				g.drawRect(pickerX + MainCanvas.cursor % 5 * 15, 50
						+ MainCanvas.cursor / 5 * 15, 15, 15);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows the level 1 entries of the current group, or of groups[0] if cursor[0] is past the
	 * last group. Vertical mode shows five rows on screens taller than 128 pixels and four
	 * otherwise. Horizontal mode fits screenWidth / 42 cells, for example 4 on a 176-pixel screen,
	 * and ignores that row limit.
	 */
	private void drawColumn(final Graphics g, final boolean vertical) {
		int index = 0;
		int end = this.scroll[1];
		if (MainCanvas.screenHeight > 128) {
			end += 5;
		} else {
			end += 4;
		}

		int group = this.cursor[0] < this.groups.length ? this.cursor[0] : 0;
		int count = this.groups[group].length;
		int stop = end > count ? count : end;
		// Centres text in a 40 by 19 frame. With 12 in the width bits of fontInfo, padX = (40 -
		// 24) / 2 = 8; a result of 1 or less falls back to 6, and padY has a minimum of 1.
		int padX = 40 - ((MainCanvas.fontInfo >> 5 & 31) << 1) >> 1;
		int textX = padX > 1 ? padX : 6;
		int padY = 19 - lineHeight >> 1;
		int textY = padY > 0 ? padY : 1;
		if (vertical) {
			for (int row = this.scroll[1]; row < stop; ++row) {
				int rowY = (lineHeight + 8) * index++;
				drawFrame(g, subX, subY + rowY, 0);
				if (this.cursor[1] == row && this.focus != 0) {
					drawHighlight(g, subX + 3, subY + rowY + 2, 34);
					drawShadowText(g, 16765440, 0, this.groups[group][row], subX
							+ textX, subY + rowY + textY);
					// The marker icon appears only while the column itself has focus.
					if (this.focus == 1) {
						GameState.drawAnchored(g, GameState.iconImage,
								subX - 3, subY + rowY + 3, 3);
					}
				} else {
					drawShadowText(g, 16777215, 0, this.groups[group][row], subX
							+ textX, subY + rowY + textY);
				}
			}
		} else {
			if (this.focus == 1 && (GameState.frameTick & 15) < 8) {
				GameState.drawAnchored(g, arrowImage, 0, subY - 8, 1);
			}
			int last;
			if ((last = this.scroll[1] + MainCanvas.screenWidth / 42) > count) {
				last = count;
			}
			for (int column = this.scroll[1]; column < last; ++column) {
				int columnX = 42 * index++;
				drawFrame(g, baseX + columnX, subY, 0);
				if (this.cursor[1] == column && this.focus != 0) {
					drawHighlight(g, baseX + columnX + 3, subY + 4, 34);
					drawShadowText(g, 16765440, 0, this.groups[group][column],
							baseX + columnX + textX, subY + 3);
					if (this.focus == 1) {
						GameState.drawAnchored(g, GameState.iconImage, baseX + columnX
								+ 10, subY + 10, 2);
					}
				} else {
					drawShadowText(g, 16777215, 0, this.groups[group][column],
							baseX + columnX + textX, subY + 3);
				}
			}
		}
	}

	/**
	 * Selection bar lineHeight - 2 tall, with a one-pixel line at its top and another lineHeight -
	 * 3 below it.
	 */
	private void drawHighlight(final Graphics g, final int x,
			final int y, final int width) {
		g.setColor(6325413);
		g.drawLine(x, y, x + width, y);
		g.setColor(1651293);
		g.fillRect(x, y, width, lineHeight - 2);
		g.setColor(1321010);
		g.drawLine(x, y + lineHeight - 3, x + width, y
				+ lineHeight - 3);
	}

	/**
	 * Frames a width by height area with 15 by 6 corners: background inset by 2 and tiled edges on
	 * four sides. One corner image then goes at each corner, three through GameState.drawAnchored
	 * with different last arguments and the bottom-right drawn directly.
	 */
	protected static final void drawPanel(final Graphics g, final int x,
			final int y, final int width, final int height) {
		final int cornerWidth = 15;
		final int cornerHeight = 6;
		fillBackground(x + 2, y + 2, width + cornerWidth + cornerWidth, height + cornerHeight + cornerHeight,
				g);
		drawTiledBar(x, y + cornerHeight, height, true, g);
		drawTiledBar(x + width + cornerWidth + cornerWidth - 3, y + cornerHeight, height, true,
				g);
		drawTiledBar(x + cornerWidth, y, width, false, g);
		drawTiledBar(x + cornerWidth, y + height + cornerHeight + cornerHeight - 2, width, false,
				g);
		GameState.drawAnchored(g, cornerImage, x, y, 2);
		GameState.drawAnchored(g, cornerImage, x + width + cornerWidth, y, 6);
		GameState.drawAnchored(g, cornerImage, x, y + height + cornerHeight - 1, 4);
		g.drawImage(cornerImage, x + width + cornerWidth, y + height + cornerHeight
				- 1, 0);
	}

	/**
	 * Level 2 panel at contentY: an optional header, then either detail text or the options list,
	 * or else a prompt. The method ends with the clip reset to the full screen.
	 */
	protected final void drawDetails(final Graphics g) {
		if (this.focus == 2 && (GameState.frameTick & 15) < 8) {
			g.drawImage(arrowImage, baseX - 8, contentY, 0);
		}

		final int panelWidth = MainCanvas.screenWidth - 30;
		// Leaves room for two text rows plus 6 pixels below the panel. Example for mode 4 with
		// lineHeight 16 on a 208-pixel screen: 208 - 27 - 32 - 6 = 143.
		final int panelHeight = MainCanvas.screenHeight - contentY - lineHeight - lineHeight - 6;
		drawPanel(g, baseX, contentY, panelWidth, panelHeight);
		int headerHeight = 0;
		// A promo image takes a 42-pixel header, centred in its first 37 pixels, with a bar under
		// it. This is the same 42 that mode 2 subtracts in setItems.
		if (pickerOpen && promoImage != null) {
			g.drawImage(promoImage, (MainCanvas.screenWidth >> 1)
					- (promoImage.getWidth() >> 1), contentY + 6
					+ (37 - promoImage.getHeight() >> 1), 0);
			headerHeight = 42;
			drawTiledBar(baseX + 5, contentY + 42 + 3,
					MainCanvas.screenWidth - 10, false, g);
		} else if (hasIcon) {
			GameState.drawBadge(g, 3);
			drawTiledBar(baseX + 5, contentY + 3, 99, false, g);
		}

		if (this.detailMode && this.details != null) {
			final int color;
			if (this.focus == 2) {
				color = 13760255;
			} else {
				color = 16777215;
			}

			int line = 0;
			final int end = this.scroll[2] + this.visibleCount;
			final int count = this.details.length;
			if (this.mode == 6 && count > this.visibleCount) {
				// auto-scrolling text: advance one line every 32 frames
				tick = ++tick & 31;
				// Over ticks 17 to 30, scrollOffset rises from -10 to 4, moving the rows up one
				// pixel per frame from 10 below contentY to 4 above it. At tick 31 the first
				// visible row advances, or wraps to 0 after the last page.
				int scrollOffset = -10 + (tick > 16 ? tick - 16 : 0);
				if (tick == 31) {
					if (this.scroll[2] + this.visibleCount < count) {
						this.scroll[2]++;
					} else {
						this.scroll[2] = 0;
					}

					scrollOffset = -10;
					tick = 0;
				}

				final int stop = this.scroll[2] + this.visibleCount;
				g.setClip(baseX + 6, contentY + 5, 108, 77);
				g.setColor(color);

				for (int row = this.scroll[2]; row < stop && row < count; ++row) {
					drawColoredText(g, color, this.details[row], baseX + 6, contentY - scrollOffset
							+ headerHeight + lineHeight * line++);
				}
			} else {
				g.setColor(color);

				for (int row = this.scroll[2]; row < end && row < count; ++row) {
					drawColoredText(g, color, this.details[row], baseX + 4, contentY
							+ headerHeight + 10 + lineHeight * line++);
				}

				// Down and up arrows blink in alternate halves of an 8-frame cycle, each only when
				// rows lie in that direction.
				if (count > this.visibleCount) {
					if ((GameState.frameTick & 7) < 4) {
						if (this.scroll[2] + this.visibleCount < count) {
							GameState.drawAnchored(g, arrowImage, baseX + 103,
									MainCanvas.screenHeight - 18 - lineHeight, 1);
						}
					} else if (this.scroll[2] > 0) {
						GameState.drawAnchored(g, arrowImage, baseX + 103,
								contentY + 5 + headerHeight, 3);
					}
				}
			}
		} else {
			int rowWidth = MainCanvas.screenWidth - 8;
			if (this.mode == 8) {
				rowWidth = MainCanvas.screenWidth - 8;
			}

			if (this.options != null) {
				int line = 0;
				final int end = this.scroll[2] + this.visibleCount;
				final int count = this.options.length;
				int rowY = 0;
				g.setClip(baseX + 4, contentY + 3, MainCanvas.screenWidth
						- baseX - 6, MainCanvas.screenHeight - contentY - 2);
				g.setColor(16777215);

				for (int row = this.scroll[2]; row < end && row < count; ++row) {
					rowY = lineHeight * line++;
					// A null option ends the list: its row shows the placeholder and the method
					// returns at once.
					if (this.options[row] == null) {
						drawHighlight(g, baseX + 4, contentY + rowY + 10,
								rowWidth);
						drawShadowText(g, 0, 3634384, "无", baseX + 4,
								contentY + rowY + 6);
						g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
						return;
					}

					if (this.cursor[2] == row) {
						final int color;
						if (this.focus == 2) {
							color = 13760255;
						} else {
							color = 16777215;
						}

						// marquee-scroll a selected line that is wider than the row
						int textWidth = MainCanvas.font.stringWidth(this.options[row]);
						int shift = 0;
						// tick counts frames while a wide row is selected, and each frame adds 2 *
						// (charWidth + 4) + 1 pixels of shift. Once the shift passes the text
						// width, tick becomes -24, so the next 24 frames give negative shifts that
						// place the text right of its start before it scrolls again.
						if (textWidth > rowWidth) {
							tick += 1;
							shift = tick * ((GameState.charWidth + 4 << 1) + 1);
							if (textWidth < shift) {
								tick = -24;
							}
						}

						int previousColor = g.getColor();
						drawHighlight(g, baseX + 4, contentY + rowY + 6 + headerHeight,
								rowWidth);
						if (this.mode == 8) {
							drawIconText(g, color, this.options[row],
									baseX + 5 - shift, contentY + rowY + 6 + headerHeight);
						} else {
							g.setColor(previousColor);
							drawColoredText(g, color, this.options[row], baseX
									+ 5 - shift, contentY + rowY + 6 + headerHeight);
							if (this.focus == 2) {
								GameState.drawAnchored(g, GameState.iconImage,
										MainCanvas.screenWidth - 15, contentY + rowY
												+ 6 + headerHeight, 5);
							}
						}
					} else if (this.mode == 8) {
						// chat lines are coloured by their channel tag
						int tagColor;
						if (this.options[row].startsWith("【公】")) {
							tagColor = 16777215;
						} else if (this.options[row].startsWith("【匿】")) {
							tagColor = 11013609;
						} else if (this.options[row].startsWith("【队】")) {
							tagColor = 65280;
						} else if (this.options[row].startsWith("【拜】")) {
							tagColor = 16167438;
						} else if (this.options[row].startsWith("【帮】")) {
							tagColor = 16177166;
						} else if (this.options[row].startsWith("【私】")) {
							tagColor = 268105860;
						} else {
							tagColor = 849383;
						}

						// Unselected chat rows are shifted left by nameIndent.
						drawIconText(g, tagColor, this.options[row], baseX + 4
								- nameIndent, contentY + rowY + 6 + headerHeight);
					} else {
						drawColoredText(g, 16777215, this.options[row], baseX
								+ 4, contentY + rowY + 6 + headerHeight);
					}
				}

				if (count > this.visibleCount) {
					if ((GameState.frameTick & 7) < 4) {
						if (this.scroll[2] + this.visibleCount < count) {
							GameState.drawAnchored(g, arrowImage, baseX + 103,
									contentY + rowY + 20 + headerHeight, 1);
						}
					} else if (this.scroll[2] > 0) {
						GameState.drawAnchored(g, arrowImage, baseX + 103,
								contentY + 5 + headerHeight, 3);
					}
				}
			} else if (this.focus != 0 && (GameState.frameTick & 15) < 8) {
				g.setColor(595783);
				g.fillRect(baseX + 4, contentY + lineHeight + 9, rowWidth,
						lineHeight);
				if (this.focus != 2 && !ListMenu.okHandled) {
					drawShadowText(g, 268435455, 255292624, "请按确定键",
							baseX + 4, contentY + lineHeight + 6);
				} else {
					drawShadowText(g, 268435455, 255292624, "无", baseX + 4,
							contentY + lineHeight + 6);
				}
			}
		}

		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}

	/**
	 * Repeats borderImages[0] every 18 pixels inside a 3-pixel-thick clip of the given length,
	 * then restores the caller's clip. Example: length 40 draws tiles at offsets 0, 18 and 36, and
	 * the last one is cut at 40.
	 */
	protected static final void drawTiledBar(final int x, final int y,
			final int length, final boolean vertical, final Graphics g) {
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		int offset;
		if (vertical) {
			g.setClip(x, y, 3, length);

			for (offset = 0; offset <= length; offset += 18) {
				GameState.drawAnchored(g, borderImages[0], x,
						y + offset, 1);
			}
		} else {
			g.setClip(x, y, length, 3);

			for (offset = 0; offset <= length; offset += 18) {
				g.drawImage(borderImages[0], x + offset, y, 0);
			}
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Fills a rectangle and restores the clip afterwards. With alpha support it tiles the cached
	 * 32 by 16 image, rounding up: width 45 and height 20 need 2 columns and 2 rows, trimmed by
	 * the clip. Without it, the rectangle is filled with colour 0.
	 */
	public static final void fillBackground(final int x, final int y,
			final int width, final int height, final Graphics g) {
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();
		g.setClip(x, y, width, height);
		if (GameMidlet.alphaSupported) {
			// semi-transparent 32x16 tile, built once
			if (overlayImage == null) {
				int[] pixels = new int[512];

				for (int i = 0; i < 512; i++) {
					pixels[i] = -1608174502;
				}

				overlayImage = Image.createRGBImage(pixels, 32, 16, true);
			}

			int columns = (width >> 5) + (width % 32 > 0 ? 1 : 0);
			int rows = (height >> 4) + (height % 16 > 0 ? 1 : 0);

			for (int column = 0; column < columns; ++column) {
				for (int row = 0; row < rows; ++row) {
					g.drawImage(overlayImage, x + (column << 5), y + (row << 4), 0);
				}
			}
		} else {
			g.setColor(0);
			g.fillRect(x, y, width, height);
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	// Draws text in which "#c" embeds a face icon (see charToIndex).
	protected static final void drawIconText(final Graphics g, final int color, final String text,
			int x, final int y) {
		// Example "hi#1yo": "hi" is drawn, face 1 follows 15 pixels wide, then "yo". A # whose
		// next character is not a face code stays in the text.
		final int length = text.length();
		final int marker = text.indexOf('#');
		g.setColor(color);
		if (marker != -1 && marker != length - 1) {
			int start = 0;
			int pos = marker;
			char code;
			int icon;
			// For a first # with no face code, pos skips past it (one character for "##", two
			// otherwise), and start stays 0 so that text is drawn later.
			if ((icon = charToIndex(code = text.charAt(pos + 1))) == -1) {
				if (code == '#') {
					++pos;
				} else {
					pos += 2;
				}
			} else {
				if (marker != 0) {
					g.drawSubstring(text, 0, pos, x, y, 0);
					x += MainCanvas.font.substringWidth(text, 0, pos);
				}

				start = pos + 2;
				drawIcon(g, x, y, icon);
				x += 15;
				++pos;
			}

			while (start < length && pos <= length && pos != -1) {
				// A # before start, at the end or not found means the rest is plain text; it is
				// drawn, and pos = -1 ends the loop.
				if ((pos = text.indexOf('#', pos)) != -1 && pos >= start && pos < length - 1) {
					int nextIcon;
					if ((nextIcon = charToIndex(text.charAt(pos + 1))) == -1) {
						++pos;
					} else {
						if (start < pos) {
							g.drawSubstring(text, start, pos - start, x, y, 0);
							x += MainCanvas.font.substringWidth(text, start, pos - start);
						}

						start = pos + 2;
						++pos;
						drawIcon(g, x, y, nextIcon);
						x += 15;
					}
				} else {
					pos = -1;
					g.drawSubstring(text, start, length - start, x, y, 0);
				}
			}

		} else {
			g.drawString(text, x, y, 0);
		}
	}

	/**
	 * Face cell for the character after #: '0' to '4' give 0 to 4 and 's' to 'x' give 5 to 10.
	 * Other digits and other letters from 'a' to 'y' all give 2, and anything else gives -1 for
	 * plain text.
	 */
	private static int charToIndex(final char ch) {
		if (ch >= '0' && ch <= '4') {
			return ch - 48;
		} else if (ch >= 's' && ch <= 'x') {
			return ch - 110;
		} else if (ch >= '5' && ch <= '9') {
			return 2;
		} else {
			return ch >= 'a' && ch <= 'y' ? 2 : -1;
		}
	}

	/**
	 * Clips a 15-pixel window and offsets the sheet so cell index lands in it: index 7 is column
	 * 2, row 1, so the sheet goes at x - 30, y - 15. The clip is then set to the full screen, not
	 * back to the caller's clip.
	 */
	private static void drawIcon(final Graphics g, final int x, final int y, final int index) {
		g.setClip(x, y, 15, 15);
		g.drawImage(faceImage, x - index % 5 * 15, y - index / 5 * 15, 0);
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}
}
