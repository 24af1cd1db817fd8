/*
 * Draws a menu of icon and label items whose rectangles are AppConfig percentages of the canvas
 * size, in per-menu tables indexed by menuIndex and item. setMenu loads the icons and init fixes
 * the label font. run then shows the canvas. Keys or pointer events move the selection, and
 * activating an item calls handleCommand and then toggleSetting on the controller. Each item is
 * drawn in its enabled or disabled form according to NavigationController.isSettingEnabled.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.util.CacheFiles;

/*
 * Main application menu with selectable icons. 
 * Items are arranged in a grid as specified by parameters.
 */
public final class MenuScreen extends Canvas implements Screen, Runnable {
	private Display display;

	/**
	 * Set by init. It must be present before any FIRE key or pointer release activates an item.
	 */
	private NavigationController callback;

	/**
	 * Set by run and cleared by dismiss, so run only makes the canvas current when it is not
	 * already running.
	 */
	private boolean running = false;

	/**
	 * Row index into every per-menu AppConfig table. It is set by setMenu.
	 */
	private int menuIndex = 0;

	/** The currently selected menu item. */
	int selected = 0;

	/** Size of the font used for labels. */
	private int fontSize = -1;

	/** Icons shown for enabled menu items. */
	private Image[] enabledIcons = null;

	/** Icons shown for disabled menu items. */
	private Image[] disabledIcons = null;

	/** Constructor */
	public MenuScreen() {
		setFullScreenMode(AppConfig.fullScreen);
	}

	/**
	 * Replaces both icon arrays. An item whose icon name is null keeps a null slot, and paint
	 * draws no icon for it.
	 */
	public final void setMenu(int menuIndex) {
		this.menuIndex = menuIndex;
		enabledIcons = new Image[AppConfig.menuItemCount];
		disabledIcons = new Image[AppConfig.menuItemCount];
		for (int i = 0; i < AppConfig.menuItemCount; ++i) {
			if (AppConfig.enabledIconNames[this.menuIndex][i] != null) {
				enabledIcons[i] = CacheFiles.loadImage("/Menu1/"
						+ AppConfig.enabledIconNames[this.menuIndex][i]);
			}
			if (AppConfig.disabledIconNames[this.menuIndex][i] != null) {
				disabledIcons[i] = CacheFiles.loadImage("/Menu1/"
						+ AppConfig.disabledIconNames[this.menuIndex][i]);
			}
		}
	}

	public final void init(Display display, NavigationController callback) {
		this.callback = callback;
		this.display = display;

		// The font size is chosen only once, so a later init after setMenu with other labels keeps
		// the first size.
		if (fontSize == -1) {
			// With no labels the empty string measures zero, so the large size is picked whenever
			// the canvas has any width.
			String longest = "";
			for (int i = 0; i < AppConfig.menuItemCount; ++i) {
				if (AppConfig.enabledLabels[menuIndex][i] != null
						&& AppConfig.enabledLabels[menuIndex][i].length() > longest
								.length()) {
					longest = AppConfig.enabledLabels[menuIndex][i];
				}
			}

			Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_LARGE);
			// Picks the largest font that fits the longest label under 40% of the width. For
			// example, on a 240 px canvas the limit is 96 px, so a label 110 px wide in the large
			// font and 90 px in the medium font gets the medium font.
			if (f.stringWidth(longest) < getWidth() * 0.40) {
				fontSize = Font.SIZE_LARGE;
				return;
			}

			Font fs = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM);
			if (fs.stringWidth(longest) < getWidth() * 0.40) {
				fontSize = Font.SIZE_MEDIUM;
				return;
			}

			fontSize = Font.SIZE_SMALL;

			return;
		}
	}

	public final void dismiss() {
		running = false;
	}

	/** Paint the canvas. */
	public final void paint(Graphics g) {
		setFullScreenMode(AppConfig.fullScreen);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fontSize));
		g.setColor(0xD0D0FF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x5050A0);
		// Draws the highlight behind the selected item, converting percentages to pixels. For
		// example, itemLeft 10 and itemRight 50 on a 240 px canvas give x 24 and width 96.
		g.fillRoundRect(AppConfig.itemLeft[menuIndex][selected] * getWidth()
				/ 100, AppConfig.itemTop[menuIndex][selected] * getHeight()
				/ 100, (AppConfig.itemRight[menuIndex][selected] - AppConfig.itemLeft[menuIndex][selected])
				* getWidth() / 100, (AppConfig.itemBottom[menuIndex][selected] - AppConfig.itemTop[menuIndex][selected])
				* getHeight() / 100, 20, 20);
		try {
			for (int i = 0; i < AppConfig.menuItemCount; ++i) {
				boolean isSelected = (i == selected);
				boolean isSettingEnabled = NavigationController
						.isSettingEnabled(AppConfig.itemSetting[menuIndex][i]);
				// An item with neither an enabled icon nor an enabled label is skipped, even if it
				// has disabled assets.
				if (AppConfig.enabledIconNames[menuIndex][i] != null || AppConfig.enabledLabels[menuIndex][i] != null) {
					if (AppConfig.enabledIconNames[menuIndex][i] != null && isSettingEnabled) {
						Image img = null;
						if (enabledIcons != null) {
							img = enabledIcons[i];
						}
						if (img != null) {
							// The midpoint percentage is integer-divided before scaling. For
							// example, (10+45)/2 gives 27, and 27*240/100 gives 64.
							g.drawImage(img, (AppConfig.itemLeft[menuIndex][i] + AppConfig.itemRight[menuIndex][i]) / 2
									* g.getClipWidth() / 100, (AppConfig.itemTop[menuIndex][i] + AppConfig.itemBottom[menuIndex][i]) / 2
									* g.getClipHeight() / 100, Graphics.VCENTER
									| Graphics.HCENTER);
						}
					}
					if (AppConfig.disabledIconNames[menuIndex][i] != null && !isSettingEnabled) {
						Image img = null;
						if (disabledIcons != null) {
							img = disabledIcons[i];
						}
						if (img != null) {
							g.drawImage(img, (AppConfig.itemLeft[menuIndex][i] + AppConfig.itemRight[menuIndex][i]) / 2
									* g.getClipWidth() / 100, (AppConfig.itemTop[menuIndex][i] + AppConfig.itemBottom[menuIndex][i]) / 2
									* g.getClipHeight() / 100, Graphics.VCENTER
									| Graphics.HCENTER);
						}
					}
					// Labels
					if (AppConfig.enabledLabels[menuIndex][i] != null && isSettingEnabled) {
						// The selected item's label is white, to stand out on the dark highlight.
						if (isSelected) {
							g.setColor(0xFFFFFF);
						} else {
							g.setColor(0x4040C0);
						}
						// The label baseline sits 8 px above the item's bottom edge.
						g.drawString(AppConfig.enabledLabels[menuIndex][i], (AppConfig.itemLeft[menuIndex][i] + AppConfig.itemRight[menuIndex][i]) / 2
								* g.getClipWidth() / 100, AppConfig.itemBottom[menuIndex][i] * g.getClipHeight() / 100
								- 8, Graphics.BASELINE | Graphics.HCENTER);
					}
					if (AppConfig.disabledLabels[menuIndex][i] != null && !isSettingEnabled) {
						g.setColor(0xFFFFFF);
						g.drawString(AppConfig.disabledLabels[menuIndex][i],
								(AppConfig.itemLeft[menuIndex][i] + AppConfig.itemRight[menuIndex][i]) / 2
										* g.getClipWidth() / 100,
								AppConfig.itemBottom[menuIndex][i]
										* g.getClipHeight() / 100 - 8,
								Graphics.BASELINE | Graphics.HCENTER);
					}
				}
			}
		} catch (Exception e) {
			// Any drawing failure is rethrown unchecked, with the original exception in the
			// message.
			throw new RuntimeException("Error creating menu: " + e);
		}
		g.setColor(0xFFFFFF);
	}

	/**
	 * Returns the lowest-index item whose pixel rectangle strictly contains the point. A point on
	 * an edge or outside every item gives -1.
	 */
	private int findItemAt(int x, int y) {
		for (int i = 0; i < AppConfig.menuItemCount; ++i) {
			if (x > AppConfig.itemLeft[menuIndex][i] * getWidth() / 100
					&& x < AppConfig.itemRight[menuIndex][i] * getWidth() / 100
					&& y > AppConfig.itemTop[menuIndex][i] * getHeight() / 100
					&& y < AppConfig.itemBottom[menuIndex][i] * getHeight() / 100) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * A press only moves the selection. The action waits for the release.
	 */
	public final void pointerPressed(int x, int y) {
		int i = findItemAt(x, y);
		if (i >= 0) {
			selected = i;
			repaint();
		}
	}

	public final void pointerReleased(int x, int y) {
		int i = findItemAt(x, y);
		// A release outside every item gives -1, which never matches selected, so nothing is
		// activated.
		if (i == selected) {
			// menu and item are captured before handleCommand, so toggleSetting still gets the
			// activated item's setting even if that call changes menuIndex or selected.
			final int menu = menuIndex;
			final int item = selected;
			callback.handleCommand(AppConfig.itemCommand[menuIndex][selected]);
			callback.toggleSetting(AppConfig.itemSetting[menu][item]);
			repaint();
		}
	}

	public final void pointerDragged(int x, int y) {
	}

	/** Handle menu selection. */
	protected final void keyPressed(int keyCode) {
		// UP and DOWN only consider items with the same itemLeft, and LEFT and RIGHT only items
		// with the same itemTop. If no item lies in that direction, the selection stays and the
		// canvas still repaints.
		switch (getGameAction(keyCode)) {
		case UP:
			int nearestUp = -1;
			for (int i = 0; i < AppConfig.menuItemCount; ++i) {
				if (AppConfig.itemLeft[menuIndex][i] == AppConfig.itemLeft[menuIndex][selected]) {
					if (AppConfig.itemTop[menuIndex][i] < AppConfig.itemTop[menuIndex][selected]) {
						if (nearestUp < 0) {
							nearestUp = i;
						} else {
							// Keeps the candidate with the greatest top that is still above the
							// selection. For example, in a column with tops 10, 40 and 70, UP from
							// 70 picks 40.
							if (AppConfig.itemTop[menuIndex][i] > AppConfig.itemTop[menuIndex][nearestUp]) {
								nearestUp = i;
							}
						}
					}
				}
			}
			if (nearestUp >= 0) {
				selected = nearestUp;
			}
			repaint();
			break;
		case LEFT:
			int nearestLeft = -1;
			for (int i = 0; i < AppConfig.menuItemCount; ++i) {
				if (AppConfig.itemTop[menuIndex][i] == AppConfig.itemTop[menuIndex][selected]) {
					if (AppConfig.itemLeft[menuIndex][i] < AppConfig.itemLeft[menuIndex][selected]) {
						if (nearestLeft < 0) {
							nearestLeft = i;
						} else {
							if (AppConfig.itemLeft[menuIndex][i] > AppConfig.itemLeft[menuIndex][nearestLeft]) {
								nearestLeft = i;
							}
						}
					}
				}
			}
			if (nearestLeft >= 0) {
				selected = nearestLeft;
			}
			repaint();
			break;
		case RIGHT:
			int nearestRight = -1;
			for (int i = 0; i < AppConfig.menuItemCount; ++i) {
				if (AppConfig.itemTop[menuIndex][i] == AppConfig.itemTop[menuIndex][selected]) {
					if (AppConfig.itemLeft[menuIndex][i] > AppConfig.itemLeft[menuIndex][selected]) {
						if (nearestRight < 0) {
							nearestRight = i;
						} else {
							// Of the items to the right in the same row, keeps the one with the
							// smallest left edge, which is the nearest.
							if (AppConfig.itemLeft[menuIndex][i] < AppConfig.itemLeft[menuIndex][nearestRight]) {
								nearestRight = i;
							}
						}
					}
				}
			}
			if (nearestRight >= 0) {
				selected = nearestRight;
			}
			repaint();
			break;
		case DOWN:
			int nearestDown = -1;
			for (int i = 0; i < AppConfig.menuItemCount; ++i) {
				if (AppConfig.itemLeft[menuIndex][i] == AppConfig.itemLeft[menuIndex][selected]) {
					if (AppConfig.itemTop[menuIndex][i] > AppConfig.itemTop[menuIndex][selected]) {
						if (nearestDown < 0) {
							nearestDown = i;
						} else {
							if (AppConfig.itemTop[menuIndex][i] < AppConfig.itemTop[menuIndex][nearestDown]) {
								nearestDown = i;
							}
						}
					}
				}
			}
			if (nearestDown >= 0) {
				selected = nearestDown;
			}
			repaint();
			break;
		// FIRE activates the selected item the same way a pointer release does.
		case FIRE:
			final int menu = menuIndex;
			final int item = selected;
			callback.handleCommand(AppConfig.itemCommand[menuIndex][selected]);
			callback.toggleSetting(AppConfig.itemSetting[menu][item]);
			repaint();
			break;
		// GAME_A and GAME_B switch full-screen mode on and off while the menu is showing.
		case GAME_A:
			setFullScreenMode(true);
			break;
		case GAME_B:
			setFullScreenMode(false);
			break;
		}
	}

	/** Entry point of menu screen. */
	public final void run() {
		// Shows the canvas only when not already running. Calls made while running do nothing.
		if (!running) {
			running = true;
			display.setCurrent(this);
			running = true;
			repaint();
			return;
		}
	}
}
