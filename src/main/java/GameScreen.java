/*
 * Runs a 352 × 416 game canvas as a numbered state machine. Each frame, paintFrame calls
 * updateState and then drawState, and both switch on the inherited state field; statePhase tells a
 * state's first frame (0), a resumed frame (0x200) and later frames (0x201) apart. Every state
 * change except the direct assignments of -1 goes through setState, which clears input, lets
 * leaveState release what the old state held, and then records the new state. The menus share a
 * Backdrop list and a two-button soft-key panel: drawPanel draws it, updatePanel reacts to it, and
 * the select methods handle the choices. A loading state runs staged work across frames before
 * moving to a stored return state, and persistState keeps settings and progress in a 16-byte
 * record.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All screen state is held in static fields, so every static method here works on one shared state
 * machine, whichever instance is painting.
 */
public class GameScreen extends BaseCanvas {

	static {
		// Runs when the class loads, before any instance exists, so the base canvas has its size
		// before initialize; the drawing code below hard-codes the same 352 × 416 and the centre
		// 176, 208.
		BaseCanvas.setScreenWidth(352);
		BaseCanvas.setScreenHeight(416);
	}

	/**
	 * Picks the alternate texts (36 in paintFrame, 19 in drawDialog, 34 in showInfoScreen) when
	 * true; the constructor sets it to false.
	 */
	private static boolean useAltLabels = false;
	/**
	 * Set by update and consumed by updateState, which then drops any keys still recorded from
	 * before the screen was shown again.
	 */
	public static boolean redrawPending = false;
	/**
	 * Set while the paintFrame message is shown, so that after it showNotify runs once and the
	 * state's music is restarted.
	 */
	private static boolean resumePending = false;
	/**
	 * Holds the bits below. The draw and update methods of the splash, about, loading, dialog,
	 * info and level screens return at once while their bit is clear, so a screen starts working
	 * only once its setup method has set the bit.
	 */
	public static int stateFlags = 0;
	public static int worldFlag = 1;
	public static int versionFlag = 2;
	public static int runningFlag = 4;
	public static int loadingFlag = 8;
	public static int dialogFlag = 16;
	public static int infoFlag = 32;
	public static int reservedFlag64 = 64;
	public static int reservedFlag128 = 128;
	public static int reservedFlag256 = 256;
	/**
	 * Bits mean "repaint this once": 2 is the about background, 8 the loading label, 0x10 the
	 * dialog image and 0x20 the info background. Each drawing method paints its part only while
	 * the bit is set and then clears it.
	 */
	public static int dirtyMask = 0;
	public static final int[] hotKeys = {16, 7, 8, 9, 17};
	public static int frameCounter = 0;
	/**
	 * The state before the last setState. returnToPrevious may overwrite it before using it, and
	 * the language screen tests it for 6 to know whether it was opened from settings.
	 */
	private static int previousState = 0;
	private static int stateTicks = 0;
	// 0 = state just entered, 0x200 = state re-entered, 0x201 = state running
	private static int statePhase = 0;
	/**
	 * Time initWorld ran; updateWorld leaves the splash 3000 ms later.
	 */
	private static long splashStartMillis = 0L;
	private static Sprite splashLogo = null;
	private static Sprite splashBackground = null;
	/**
	 * Entry 1 is the centred animation whose end gates the finish of a load; entry 0 is drawn and
	 * updated with it. finishLoading nulls both, and setupLoadingSprites builds them again.
	 */
	private static Sprite[] loadingSprites = new Sprite[2];
	private static int defaultLoadMode = 0;
	/**
	 * 1 is the startup load and 4 the ten-part level load; updateLoading does no work for any
	 * other value, and finishLoading puts back defaultLoadMode.
	 */
	private static int loadMode = defaultLoadMode;
	/**
	 * Progress of the current load, from 0 to 100; updateLoading ends the load only once it
	 * reaches 100.
	 */
	private static int loadStep = 0;
	/**
	 * State that updateLoading switches to when the load completes, set by startLoading.
	 */
	private static int loadReturnState = 0;
	/**
	 * Indexed by languageIndex; the order matches languageCode (0 DE, 1 EN, 2 FR, 3 SP, 4 PT).
	 */
	private static String[] loadingLabels = {"LADEN", "LOADING", "CHARGEMENT", "CARGANDO",
			"A CARREGAR"};
	private static Image dialogImage = null;
	private static Image secondaryImage = null;
	public static int unusedCounter = 0;
	/**
	 * These arrays are passed to Backdrop.setup for each menu. Their lengths line up with the
	 * cases of the matching select method: for example four pause entries and cases 0–3 in
	 * selectPauseOption.
	 */
	private static final int[] languageFrames = {4, 5, 6, 8, 9};
	private static final int[] optionsFrames = {23, 22};
	/**
	 * Used for the mode 1 main menu, which has four entries handled by selectModeOption;
	 * plainFrames has three, handled by selectMainOption.
	 */
	public static final int[] bonusFrames = {15, 20, -444, 1};
	public static final int[] plainFrames = {15, 20, 1};
	public static int[] settingsFrames = {12, 3, 2, 25};
	public static final int[] spareFrames = {22, 23};
	public static final int[] pauseFrames = {24, 47, 2, 10};
	private static final int[] playFrames = {31, 29};
	private static final int[] levelFramesA = {29, 31};
	private static final int[] levelFramesB = {29};
	private static final int[] exitFrames = {23, 22};
	private static final int[] newGameFrames = {23, 22};
	public static boolean soundEnabled = false;
	/**
	 * 0–4 selects the language for texts, loading labels and languageCode. persistState sets it to
	 * -1 when no save record exists, and the splash then routes to language selection.
	 */
	public static int languageIndex = 1;
	/**
	 * Size of frame 6 of panelImage, set by loadPanelImage. Until then it is 0, so panelX starts
	 * at 352 and panelY at 416. The left button sits at x 0, the right one at panelX, and both sit
	 * at panelY.
	 */
	public static int panelWidth = 0;
	public static int panelHeight = 0;
	private static int panelX = 352 - panelWidth;
	public static int panelY = 416 - panelHeight;
	/**
	 * drawPanel paints the buttons only while this is set and then clears it. Screens that repaint
	 * over the panel every frame therefore set it every frame.
	 */
	public static boolean needsPanelRedraw = true;
	private static boolean panelReady = false;
	/**
	 * Option ids 0–3, or -1 for no button, as placed by drawPanel; chooseFrameIndex and
	 * checkPanelTouch read them.
	 */
	private static int leftOption = -1;
	private static int rightOption = -1;
	private static boolean leftHovered = false;
	private static boolean rightHovered = false;
	private static SpriteSheet panelImage = null;
	private static boolean overlayShown = false;
	private static boolean overlayDrawn = false;
	private static String currentLabel = null;
	private static String titleLabel = null;
	/**
	 * Size of the clear window in the curtain reveal; it grows from the level's tile size until it
	 * covers the screen.
	 */
	private static int curtainWidth;
	private static int curtainHeight;
	/**
	 * Frames waited before the curtain grows; drawCurtain counts it up.
	 */
	private static int curtainTimer;
	/**
	 * Current width of each wipe stripe; it grows by 2 per drawn frame.
	 */
	private static int stripeOffset;
	public static Sprite[] bannerSprites;
	public static boolean dimmed = false;
	public static boolean layoutDone = false;
	public static int savedBonus = 0;
	/**
	 * Level read from byte 15 of the save. It stays -1 until a record is loaded, and a value above
	 * 0 offers a Continue option.
	 */
	public static int savedStage = -1;
	/**
	 * Sums over finished levels. Only updateStripes adds to them, when moving on to a next level.
	 */
	public static int totalPickedKeys = 0;
	public static int totalTime = 0;
	/**
	 * Size of frame 0 of sheet 10, used to centre the level-summary and results boxes.
	 */
	public static int cachedWidth = 0;
	public static int cachedHeight = 0;
	/**
	 * Last time updateRunning advanced a live level. Because it stops changing when the level
	 * ends, the 3000 ms delays count from the end of play.
	 */
	static long lastActionMillis = 0L;
	/**
	 * Last key press during play; the idle check compares against it.
	 */
	static long lastCheckMillis = 0L;
	private static int screenStep = 0;
	private static int animationDelay = 35;
	private static boolean needsShow = false;
	/**
	 * Buffer for the save record; persistState documents the byte layout.
	 */
	static byte[] saveData = new byte[16];
	/**
	 * Direction that handlePointer produced last frame, kept to detect a drag into another
	 * direction.
	 */
	public static int lastKeyAction = -1;
	public static Effects introEffect = null;

	/**
	 * Sets up input bindings and loads the first data before any frame is painted.
	 */
	public void initialize() {
		super.initialize();

		resetCanvas();

		// Digit codes 0x31–0x39 (Canvas.KEY_NUM1–KEY_NUM9) become internal keys 7–15, '#' becomes
		// 17 and '*' 16. The game actions that mapKey returns (UP 1, DOWN 6, LEFT 2, RIGHT 5, FIRE
		// 8) become 1–5, matching isUpPressed through isFirePressed. Soft key codes -6 and -7
		// become 18 and 19, which updatePanel reads.
		bindKey(false, 0x31, 7);
		bindKey(false, 0x32, 8);
		bindKey(false, 0x33, 9);
		bindKey(false, 0x34, 10);
		bindKey(false, 0x35, 11);
		bindKey(false, 0x36, 12);
		bindKey(false, 0x37, 13);
		bindKey(false, 0x38, 14);
		bindKey(false, 0x39, 15);
		bindKey(false, 0x23, 17);
		bindKey(false, 0x2a, 16);
		bindKey(false, 1, 1);
		bindKey(false, 6, 2);
		bindKey(false, 2, 3);
		bindKey(false, 5, 4);
		bindKey(false, 8, 5);
		bindKey(false, -6, 18);
		bindKey(false, -7, 19);

		// The loading screen's sprites are built before loading reads /0.
		loadData("/0");
		BaseCanvas.setFrameRate(15);
		BaseCanvas.setIdleTimeout(1000);

	}

	// Digit keys pass through; other keys are mapped to their game action
	private final int mapKey(int keyCode, int softLeft, int softRight) {
		// The soft key codes are returned as they are, so their bindings to 18 and 19 match.
		// Digit, '#' and '*' codes also stay raw: KEY_NUM5 (53) returns 53 and not FIRE, which
		// keeps the keypad separate from the joystick.
		if (keyCode == softLeft || keyCode == softRight) {
			return keyCode;
		}

		try {
			switch (keyCode) {
				case Canvas.KEY_NUM1:
				case Canvas.KEY_NUM2:
				case Canvas.KEY_NUM3:
				case Canvas.KEY_NUM4:
				case Canvas.KEY_NUM5:
				case Canvas.KEY_NUM6:
				case Canvas.KEY_NUM7:
				case Canvas.KEY_NUM8:
				case Canvas.KEY_NUM9:
				case Canvas.KEY_NUM0:
				case Canvas.KEY_POUND:
				case Canvas.KEY_STAR:
					return keyCode;
			}
			// getGameAction may throw for a code that is not a valid key; the catch then lets the
			// raw code through. An arrow key whose action is UP returns Canvas.UP, 1, the value
			// bound in initialize.
			int action = getGameAction(keyCode);
			switch (action) {
				case Canvas.LEFT:
				case Canvas.RIGHT:
				case Canvas.DOWN:
				case Canvas.UP:
				case Canvas.FIRE:
					return action;
			}
		} catch (Exception ex) {

		}
		return keyCode;
	}

	public GameScreen(Object owner, Object display) {
		super(owner, display);
		if (hasPointerEvents()) {

		}
		useAltLabels = false;
	}

	/**
	 * Clears held keys so that a key down when the screen hid does not stay pressed after it
	 * returns.
	 */
	public void onHide() {
		super.onHide();
		MenuScreen.pause();
		BaseCanvas.clearKeys();
	}

	/**
	 * Once the current state has been set up (phase 0x200 or 0x201), the screen is blanked and the
	 * phase is put back to 0x200, so updateState's re-entry branch rebuilds that state on the next
	 * frame.
	 */
	public void update() {
		super.update();

		if (statePhase >= 0x200) {
			TextRenderer.drawBackground(screenGraphics, 0, 0, 352, 416);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 352, 416);
			statePhase = 0x200;
		}
		BaseCanvas.clearKeys();
		// A running level is sent to the pause state 8 before the state switch below.
		if (state == 10) {
			setState(8);
		}
		switch (state) {
			case 0:
				if (splashLogo != null && splashBackground != null) {
					splashLogo.setFlag(Sprite.SCREEN);
					splashBackground.setFlag(Sprite.SCREEN);
				}
				break;
			case 3:
				// Marks the dialog image for repainting, then falls through to the shared menu
				// sound.
				dirtyMask |= 0x10;
			case 4:
			case 6:
			case 7:
			case 11:
				playSound(1, 0);
				break;
			case 10:
				setState(8);
				LevelManager.pauseGame();
				break;
		}
		MenuScreen.pause();
		redrawPending = true;
	}

	public void keyPressed(int keyCode) {
		// Passes -6 and -7 as the soft key codes, so mapKey returns them unchanged.
		super.keyPressed(mapKey(keyCode, -6, -7));
	}

	public void keyRepeated(int keyCode) {
		super.keyRepeated(mapKey(keyCode, -6, -7));
	}

	public void keyReleased(int keyCode) {
		super.keyReleased(mapKey(keyCode, -6, -7));

	}

	public static boolean isUpPressed() {
		// Internal key 1 is bound from Canvas.UP in initialize; the four methods below read keys
		// 2–5 the same way.
		return isKeyPressed(1);
	}

	public static boolean isDownPressed() {
		return isKeyPressed(2);
	}

	public static boolean isLeftPressed() {
		return isKeyPressed(3);
	}

	public static boolean isRightPressed() {
		return isKeyPressed(4);
	}

	public static boolean isFirePressed() {
		return isKeyPressed(5);
	}

	public void paintFrame() {
		// While TextRenderer.isActive reports false for this canvas, a full-screen message (text
		// 35, or 36 with useAltLabels) is drawn. The method returns every frame, stopping sound,
		// until a tap or key press; then state becomes -1, a value no case of updateState or
		// drawState handles.
		if (state != -1 && !TextRenderer.isActive(canvasInstance)) {
			resumePending = true;
			screenGraphics.setClip(0, 0, this.getWidth(), this.getHeight());
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
			// The font and the English texts are loaded on demand because this message can appear
			// before the startup load has run.
			if (!TextRenderer.isFontLoaded(3)) {
				TextRenderer.loadFont(3);
			}
			if (!TextRenderer.isTextLoaded()) {
				TextRenderer.loadLanguage(1);
			}
			TextRenderer.setFont(3);
			int id = 35;

			if (GameScreen.useAltLabels) {
				id = 36;
			}
			TextRenderer.drawWrapped(TextRenderer.getText(id), screenGraphics, this.getWidth(), this
					.getWidth() / 2, this.getHeight() / 2, 3);

			// wait for a tap or key press before continuing
			if (!isPointerReleasedIn(0, 0, this.getWidth(), this.getHeight())) {
				if (!anyKeyPressed()) {
					Effects.stopSound();
					return;
				}
			}

			state = -1;
		}
		// Runs once after the message. Sound 1 is restarted for menu states and sound 2 for the
		// level, the same ids setState plays.
		if (resumePending) {
			resumePending = false;
			showNotify();
			switch (state) {
				case 1:
				case 3:
				case 4:
				case 6:
				case 7:
				case 11:
					playSound(1, 0);
					break;
				case 10:
					playSound(2, 0);
					break;
			}
		}
		updateState();
		// Every entry branch in updateState sets the phase to 0x201 before drawState runs in the
		// same frame, so a state is drawn from its first frame on.
		if (statePhase >= 0x200) {
			drawState(screenGraphics);
		}
	}

	/**
	 * Paints the current state. Most menus are the Backdrop list plus the soft-key panel, and the
	 * drawPanel arguments choose which option ids appear; drawPanel decides which side each one
	 * lands on.
	 */
	static final void drawState(Graphics graphics) {
		switch (state) {
			case 0:
				drawWorld(graphics);
				break;

			case 1: // language selection
				Backdrop.draw(graphics);
				TextRenderer.setFont(3);
				TextRenderer.drawBackground(graphics, 0, 0, 352, TextRenderer.getLineHeight() * 2);
				TextRenderer.drawWrapped(TextRenderer.getText(27), graphics, 352, 176, 5, 17);
				// When the language screen was opened from settings (6), a back button (option 1)
				// is added; updatePanel only honours the right soft key there in that case.
				if (previousState == 6) {
					drawPanel(graphics, 0, 1);
				} else {
					drawPanel(graphics, 0, -1);
				}
				break;

			case 2:
				Backdrop.draw(graphics);
				TextRenderer.setFont(3);
				TextRenderer.drawBackground(graphics, 0, 0, 352, TextRenderer.getLineHeight() * 2);
				TextRenderer.drawWrapped(TextRenderer.getText(28), graphics, 352, 176, TextRenderer
						.getLineHeight(), 3);
				drawPanel(graphics, 0, -1);
				break;

			case 3:
				drawDialog(graphics);
				break;

			case 4:
				Backdrop.draw(graphics);
				drawPanel(graphics, 0, -1);
				break;

			case 6:
			case 17:
				Backdrop.draw(graphics);
				drawPanel(graphics, 0, 1);
				break;

			case 7:
				drawInfoScreen(graphics);
				break;

			case 8:
				Backdrop.draw(graphics);
				break;

			case 9: // loading
				drawLoading(graphics);
				drawPanel(graphics, -1, -1);
				break;

			case 10: // playing
				drawScore(graphics);
				// With all keys collected, option 0 is offered instead of option 2. drawPanel
				// moves either one to the left, where the left soft key goes to the stripe wipe or
				// the pause menu.
				if (LevelManager.hasCollectedAllKeys()) {
					drawPanel(graphics, -1, 0);
				} else {
					drawPanel(graphics, -1, 2);
				}
				break;

			case 11: // about
				drawVersion(graphics);
				break;

			case 13:
				Backdrop.draw(graphics);
				drawPanel(graphics, 0, 1);
				break;

			case 14:
				// The banner shows option 3 on the right. updatePanel decides the left key by
				// LevelManager.resultMode and sends the right key to the main menu.
				drawBanner(graphics);
				drawPanel(graphics, -1, 3);
				break;

			case 15:
				Backdrop.draw(graphics);
				TextRenderer.setFont(3);
				TextRenderer.drawBackground(graphics, 0, 0, 352, 416);
				TextRenderer.drawWrapped(TextRenderer.getText(37), graphics, 352, 176, TextRenderer
						.getLineHeight(), 17);
				drawPanel(graphics, 0, 1);
				break;

			case 16:
				Backdrop.draw(graphics);
				TextRenderer.setFont(3);
				TextRenderer.drawBackground(graphics, 0, 0, 352, 416);
				TextRenderer.drawWrapped(TextRenderer.getText(40), graphics, 352, 176, TextRenderer
						.getLineHeight(), 17);
				drawPanel(graphics, 0, 1);
				break;

			case 18:
				drawCurtain(graphics);
				break;
			case 19:
				drawStripes(graphics);
				break;
			case 20:
				drawIntro(graphics);
				break;
			case 21:
				drawResults(graphics);
				break;
			case 22:
				MenuScreen.draw(graphics);

				// Page 0 shows option 0 on the left and option 1 on the right; other pages show
				// only option 1, on the right. The redraw flag is set every frame because
				// MenuScreen.draw paints first and can cover the panel.
				if (MenuScreen.getPage() == 0) {
					drawPanel(graphics, 0, 1);
				} else {
					drawPanel(graphics, 1, -1);
				}
				needsPanelRedraw = true;
				break;
		}

	}

	/**
	 * Each case runs its setup once while the phase is 0 (just entered) or 0x200 (re-entered),
	 * moves the phase to 0x201, and then does its per-frame work.
	 */
	static final void updateState() {
		if (redrawPending) {
			BaseCanvas.clearKeys();
			redrawPending = false;
		}
		switch (state) {
			case 0:
				// Only a fresh entry builds the splash. On re-entry updateWorld returns early if
				// clearWorld has already cleared worldFlag.
				if (statePhase == 0) {
					statePhase = 0x201;
					initWorld();
				}
				updateWorld();
				break;

			case 1:
				if (statePhase == 0 || statePhase == 0x200) {
					statePhase = 0x201;
					// Frees the splash sprites and images if the splash was left without passing
					// here.
					clearWorld();
					Backdrop.setup(0, 0, 0x160, 0x1a0, languageFrames, false);
					loadPanelImage();
				}
				Backdrop.update();
				updatePanel();
				break;

			case 2:
				if (statePhase == 0 || statePhase == 0x200) {
					statePhase = 0x201;
					Backdrop.setup(0, 0, 0x160, 0x1a0, optionsFrames, false);
					loadPanelImage();
				}
				Backdrop.update();
				updatePanel();
				break;

			case 3:
				if (statePhase == 0 || statePhase == 0x200) {
					statePhase = 0x201;
					drawDialog(screenGraphics);
				}
				handleDialogInput();
				break;

			case 4:
				if (statePhase == 0 || statePhase == 0x200) {
					statePhase = 0x201;
					// In MenuScreen mode 1 the main menu gets the four-entry list that
					// selectModeOption handles.
					if (MenuScreen.isEnabled()
							&& MenuScreen.getMode() == 1) {
						Backdrop.setup(0, 0, 0x160, 0x1a0, bonusFrames, false);
					} else {
						Backdrop.setup(0, 0, 0x160, 0x1a0, plainFrames, false);
					}
					loadPanelImage();
				}
				Backdrop.update();
				updatePanel();
				break;

			case 5:
				// The exit state ends in -1, which no case handles.
				state = -1;
				break;

			case 6:
				if (statePhase == 0 || statePhase == 0x200) {
					statePhase = 0x201;
					Backdrop.setup(0, 0, 0x160, 0x1a0, settingsFrames, false);
					loadPanelImage();
				}
				Backdrop.update();
				updatePanel();
				break;

			case 7:
				if (statePhase == 0 || statePhase == 0x200) {
					statePhase = 0x201;
					showInfoScreen();
				}
				updateInfo();
				break;

			case 8:
				if (statePhase == 0 || statePhase == 0x200) {
					statePhase = 0x201;
					Backdrop.setup(0, 0, 0x160, 0x1a0, pauseFrames, true);
				}
				Backdrop.update();
				break;

			case 9:
				if (statePhase == 0 || statePhase == 0x200) {
					statePhase = 0x201;
				}
				updateLoading();
				break;

			case 10:
				// A fresh entry only raises the running flag. A resume from pause also calls
				// LevelManager.resetTimer. Both restart the idle clock, so the 15 s limit counts
				// from now.
				if (statePhase == 0) {
					statePhase = 0x201;
					enableRunning();
					loadPanelImage();
					lastCheckMillis = System.currentTimeMillis();
				} else if (statePhase == 0x200) {
					statePhase = 0x201;
					stateFlags |= runningFlag;
					markRunning();
					LevelManager.resetTimer();
					loadPanelImage();
					lastCheckMillis = System.currentTimeMillis();
				}
				updatePanel();
				updateRunning();
				break;

			case 11:
				if (statePhase == 0 || statePhase == 0x200) {
					statePhase = 0x201;
					showVersion();
				}
				updateVersion();
				break;

			case 13:
				if (statePhase == 0 || statePhase == 0x200) {
					statePhase = 0x201;
					int[] resIds = playFrames;
					// Reloads savedStage from the record. A saved level above 0 gives two entries
					// (levelFramesA), otherwise one (levelFramesB); the playFrames default is
					// always replaced.
					persistState(false);
					if (savedStage > 0) {
						resIds = levelFramesA;
					} else {
						resIds = levelFramesB;
					}
					Backdrop.setup(0, 0, 0x160, 0x1a0, resIds, false);
					loadPanelImage();
				}
				Backdrop.update();
				updatePanel();
				break;

			case 14:
				if (statePhase == 0 || statePhase == 0x200) {
					statePhase = 0x201;
					initBanner();
				}
				updateBanner();
				updatePanel();
				break;

			case 15:
				if (statePhase == 0 || statePhase == 0x200) {
					statePhase = 0x201;
					Backdrop.setup(0, 0, 0x160, 0x1a0, exitFrames, false);
					loadPanelImage();
				}
				Backdrop.update();
				updatePanel();
				break;

			case 16:
				if (statePhase == 0 || statePhase == 0x200) {
					statePhase = 0x201;
					Backdrop.setup(0, 0, 0x160, 0x1a0, newGameFrames, false);
					loadPanelImage();
				}
				Backdrop.update();
				updatePanel();
				break;

			case 18:
				if (statePhase == 0 || statePhase == 0x200) {
					statePhase = 0x201;
					startCurtain();
				}
				expandCurtain();
				break;
			case 19:
				if (statePhase == 0 || statePhase == 0x200) {
					statePhase = 0x201;
					startStripeWipe();
				}
				updateStripes();
				break;
			case 20:
				if (statePhase == 0) {
					// Reads entry 5 of archive /1 into a sheet and starts the effect centred on
					// the screen. Soft keys are ignored until the effect reports finished, because
					// updatePanel only runs after that.
					openArchive("/1");
					SpriteSheet introSheet = new SpriteSheet();
					introSheet.load(readArchiveEntry(5), 0);
					closeArchive();

					introEffect = new Effects();
					introEffect.setSheet(introSheet);
					introEffect.setPosition(176, 208);
					introEffect.start(3, 1);

					statePhase = 0x201;
				}
				if (introEffect.isFinished()) {
					updatePanel();
				}
				break;

			case 21:
				if (statePhase == 0) {
					// Loads the background sheet 3 and the box sheet 10 and caches the box size
					// for drawResults; leaveState releases both sheets.
					LevelManager.loadSheet(3);
					LevelManager.loadSheet(10);
					cachedWidth = LevelManager.sheets[10].getFrameWidth(0);
					cachedHeight = LevelManager.sheets[10].getFrameHeight(0);
					statePhase = 0x201;
				}
				updatePanel();
				break;

			case 22:
				if (statePhase == 0 || statePhase == 0x200) {
					statePhase = 0x201;
					MenuScreen.open();
					needsPanelRedraw = true;
				}
				MenuScreen.update();
				break;
		}

		// Sound and effects advance after every state, including states no case handles.
		Effects.update();
	}

	/**
	 * leaveState runs while state still holds the old value, because it switches on that value;
	 * previousState is captured after it. For example, setState(8) from 10 keeps the level loaded
	 * and records 10 as the previous state.
	 */
	public final static void setState(int newState) {
		BaseCanvas.clearKeys();
		BaseCanvas.clearPointer();
		leaveState(newState);
		statePhase = 0;
		previousState = state;
		state = newState;
		stateTicks = 0;

		switch (state) {
			case 4:
				playSound(1, 0);
				break;
			case 8:
				Effects.stopSound();
				break;
			case 10:
				playSound(2, 0);
				LevelManager.onResume();
				break;
		}
	}

	/**
	 * Settings (6) always goes back to the main menu. Info (7) and pause (8) reached during a
	 * running level go back to pause and to the level. Setting the phase to 0x200 after setState
	 * makes the target take its re-entry path, so state 10 resumes instead of starting fresh.
	 */
	private static final void returnToPrevious() {
		if (state == 6) {
			previousState = 4;
		}

		if (state == 7
				&& (stateFlags & runningFlag) != 0) {
			previousState = 8;
		}

		if (state == 8
				&& (stateFlags & runningFlag) != 0) {
			previousState = 10;
		}

		setState(previousState);
		statePhase = 0x200;
	}

	/**
	 * The first switch releases what the old state owns, depending on where control goes next; the
	 * second prepares for the new state.
	 */
	private final static void leaveState(int nextState) {
		switch (state) {
			case 0: {
				// Leaving the splash arms the startup load, which returns to language selection
				// (1) when no save record was found (languageIndex -1) and to state 2 otherwise.
				// updateWorld calls setState(9) to get here, so the load is ready before the
				// loading state's first frame.
				clearWorld();
				int target = 2;
				persistState(false);
				if (languageIndex == -1) {
					target = 1;
				}
				startLoading(target, 1);
				break;
			}
			case 3:
				hideDialog();
				break;
			case 7:
			case 11:
				TextRenderer.clearScrollText();
				break;
			case 8:
			// Only a move to the main menu frees the level and drops the running flag; any other
			// target keeps the level.
			case 14:
				dialogImage = null;
				if (nextState == 4) {
					LevelManager.freeAll();
					disableRunning();
				}
				break;
			case 10:
				// The level stays loaded when going to pause (8) or to the stripe wipe (19), both
				// of which lead back to the level or read it in updateStripes.
				if (nextState != 8
						&& nextState != 19) {
					LevelManager.freeAll();
				}
				break;
			case 18:
				collectGarbage();
				break;
			case 19:
				onClose();
				if (nextState == 4) {
					LevelManager.freeAll();
				}
				break;
			case 20:
				introEffect = null;
				disableRunning();
				break;
			case 21:
				LevelManager.releaseSheet(3);
				LevelManager.releaseSheet(10);
				disableRunning();
				break;

		}

		switch (nextState) {
			case 10:
			case 18:
				Backdrop.reset();
				break;

		}

	}

	/**
	 * The logo is centred horizontally and placed a third of the spare height from the top: a 200
	 * × 120 frame gives x 76, y 98. The background sprite is white and fills the screen. worldFlag
	 * is set last, so drawing and updating start only once both sprites exist.
	 */
	private static final void initWorld() {
		splashStartMillis = System.currentTimeMillis();

		SpriteSheet sheet = new SpriteSheet();
		openArchive("/1");
		sheet.load(readArchiveEntry(0), 0);
		closeArchive();

		sheet.prepare(0, 0);

		short[] logoData = {101, 9999, 0, 0};
		splashLogo = new Sprite(logoData);
		splashLogo.sheet = sheet;
		splashLogo.x = (352 - sheet.getFrameWidth(0)) / 2;
		splashLogo.y = (416 - sheet.getFrameHeight(0)) / 3;
		splashLogo.setAlign(0, 1);

		short[] backgroundData = {100, 9999, 0, 0, 352, 416};
		splashBackground = new Sprite(backgroundData);
		splashBackground.setColor(0xFFFFFF);
		splashBackground.setFlag(Sprite.SCREEN);

		stateFlags |= worldFlag;
	}

	private static final void clearWorld() {
		// The flag is cleared before the sprites are nulled, so drawWorld and updateWorld stop
		// using them.
		stateFlags &= ~worldFlag;
		splashLogo = null;
		splashBackground = null;

		TextRenderer.releaseImages();
	}

	private static final void drawWorld(Graphics graphics) {

		if ((stateFlags & worldFlag) == 0) {
			return;
		}

		splashBackground.draw(BaseCanvas.screenGraphics, 0, 0);
		splashLogo.draw(BaseCanvas.screenGraphics, 0, 0);

	}

	private final static void updateWorld() {

		if ((stateFlags & worldFlag) == 0) {
			return;
		}

		splashBackground.update();
		splashLogo.update();
		// After three seconds the splash moves to the loading state; leaveState starts the startup
		// load.
		if (System.currentTimeMillis() >= splashStartMillis + 3000L) {
			setState(9);
		}
	}

	/**
	 * Prepares a load but does not change state. Callers follow it with setState(9), or are
	 * already on the way there from the splash. Setting bit 8 makes the label draw on the first
	 * loading frame.
	 */
	private final static void startLoading(int returnState, int mode) {
		loadReturnState = returnState;
		setupLoadingSprites();

		loadMode = mode;
		loadStep = 0;
		stateFlags |= loadingFlag;
		dirtyMask |= 8;
	}

	/**
	 * Frees the sheet of both loading sprites and nulls them. It expects both entries to exist,
	 * which setupLoadingSprites ensures when the load starts.
	 */
	private final static void finishLoading() {
		stateFlags &= ~loadingFlag;
		loadMode = defaultLoadMode;

		for (int i = 0; i < loadingSprites.length; i++) {
			loadingSprites[i].sheet.free();
			loadingSprites[i] = null;
		}

		TextRenderer.releaseImages();
	}

	/**
	 * Existing sprites are reused but realigned on every load. Sprite 1 is centred: a
	 * 64-pixel-wide frame gives x 176 - 32 = 144, and its origin is copied from that position.
	 */
	private final static void setupLoadingSprites() {
		if (loadingSprites[1] == null) {
			short[] spriteData = {7, 0, 0};
			loadingSprites[1] = new Sprite(spriteData);
		}
		loadingSprites[1].setAnimation(0);
		loadingSprites[1].setAlign(0, 1);
		loadingSprites[1].x = (short) (176 - loadingSprites[1].sheet.getFrameWidth(0) / 2);
		loadingSprites[1].y = (short) ((416 - loadingSprites[1].sheet.getFrameHeight(0)) / 2);
		loadingSprites[1].originX = loadingSprites[1].x;
		loadingSprites[1].originY = loadingSprites[1].y;
		loadingSprites[1].setFlag(Sprite.SCREEN);

		if (loadingSprites[0] == null) {
			short[] spriteData = {8, 0, 0};
			loadingSprites[0] = new Sprite(spriteData);
		}
		loadingSprites[0].setAnimation(0);
		loadingSprites[0].setFlag(Sprite.SCREEN);
	}

	private final static void drawLoading(Graphics graphics) {

		if ((stateFlags & loadingFlag) == 0) {
			return;
		}

		for (int i = 0; i < loadingSprites.length; i++) {
			loadingSprites[i].draw(graphics, 0, 0);
		}

		// The label is redrawn only when bit 8 is set, and updateLoading sets it on every call.
		// With no language chosen yet (-1), the fixed "Loading" is drawn with font 3 instead of a
		// translated label with font 0.
		if ((dirtyMask & 8) != 0) {
			String text = "Loading";
			TextRenderer.setFont(3);
			if (languageIndex != -1) {
				TextRenderer.setFont(0);
				text = loadingLabels[languageIndex];
			}
			TextRenderer.drawWrapped(text, graphics, 352, 176, 69, 17);
			dirtyMask &= ~8;
		}

	}

	private final static void updateLoading() {

		if ((stateFlags & loadingFlag) == 0) {
			return;
		}

		switch (loadMode) {
			case 1: // initial loading of fonts, texts, sounds and menus
				// Startup steps: at 0 fonts 0, 1 and 3 load and the step becomes 20; at 20 the
				// language loads (1 when none is chosen) and it becomes 30; at 30 data and three
				// sounds load and it becomes 50. At 50 font 2 and the dialog load and it becomes
				// 70, and because the 60–100 test is a separate if, MenuScreen.init then runs in
				// the same call and sets 100. That makes four calls in all.
				if (0 <= loadStep && loadStep < 20) {
					if (!TextRenderer.isFontLoaded(0)) {
						TextRenderer.loadFont(0);
					}
					if (!TextRenderer.isFontLoaded(1)) {
						TextRenderer.loadFont(1);
					}
					if (!TextRenderer.isFontLoaded(3)) {
						TextRenderer.loadFont(3);
					}

					loadStep += 20;
				}

				else if (20 <= loadStep && loadStep < 30) {
					if (languageIndex != -1) {
						TextRenderer.loadLanguage(languageIndex);
					} else {
						TextRenderer.loadLanguage(1);
					}
					loadStep += 10;
				}

				else if (30 <= loadStep && loadStep < 40) {
					// A failure here is printed and the step still advances, so loading continues
					// with what did load.
					try {
						BaseCanvas.setLoaded(true);
						loadData("/0");
						Effects.init(3);
						Effects.loadSound("/15", 0);
						Effects.loadSound("/15", 1);
						Effects.loadSound("/15", 2);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					loadStep += 20;
				}

				else if (40 <= loadStep && loadStep < 60) {
					if (!TextRenderer.isFontLoaded(2)) {
						TextRenderer.loadFont(2);
					}
					// Prepares the dialog shown later in state 3, which the menus reach after the
					// startup load.
					showDialog();
					loadStep += 20;
				}

				if (60 <= loadStep && loadStep < 100) {
					MenuScreen.init(owner, new Panel(), 352, 416, true);
					if (MenuScreen.isEnabled()) {
						MenuScreen.setLanguage(languageCode(languageIndex));
					}
					loadStep = 100;
				}

				break;

			case 4: // level loading in ten parts
				// Ten calls load parts 0–9, one per frame. The call at step 90 raises the step to
				// 100, so the completion check below can already pass in that same call.
				switch (loadStep) {
					case 0:
						LevelManager.loadPart(0);
						break;
					case 10:
						LevelManager.loadPart(1);
						break;
					case 20:
						LevelManager.loadPart(2);
						break;
					case 30:
						LevelManager.loadPart(3);
						break;
					case 40:
						LevelManager.loadPart(4);
						break;
					case 50:
						LevelManager.loadPart(5);
						break;
					case 60:
						LevelManager.loadPart(6);
						break;
					case 70:
						LevelManager.loadPart(7);
						break;
					case 80:
						LevelManager.loadPart(8);
						break;
					case 90:
						LevelManager.loadPart(9);
						break;
				}

				loadStep += 10;
				break;
		}

		// The load ends only when both the work is done and sprite 1's animation has ended.
		// setState runs first, and finishLoading then nulls the sprites, which is why the update
		// loop below is skipped by the return.
		if (loadStep >= 100 && loadingSprites[1] != null
				&& loadingSprites[1].isAnimationDone()) {
			setState(loadReturnState);
			finishLoading();
			return;
		}

		for (int i = 0; i < loadingSprites.length; i++) {
			loadingSprites[i].update();
		}
		loadingSprites[0].setFlag(Sprite.SCREEN);

		// Forces the label to be redrawn over the advancing animation on the next draw.
		dirtyMask |= 8;
	}

	private final static void showDialog() {
		// The image is held until hideDialog drops it. The flag and bit 0x10 make the first
		// drawDialog paint it.
		dialogImage = TextRenderer.loadImage("/13", 1);
		TextRenderer.configureLayer(10, 0, 1);
		stateFlags |= dialogFlag;
		dirtyMask |= 0x10;
	}

	private final static void hideDialog() {
		// Called when leaving state 3; it drops both images and the renderer's loaded images.
		stateFlags &= ~dialogFlag;
		dialogImage = null;
		secondaryImage = null;
		TextRenderer.releaseImages();
	}

	private final static void drawDialog(Graphics graphics) {
		if ((stateFlags & dialogFlag) == 0) {
			return;
		}

		TextRenderer.drawBackground(graphics, 0, 0, 352, 416);

		if ((dirtyMask & 0x10) != 0) {
			// Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen; it is painted
			// only on the frame after bit 0x10 is set.
			graphics.drawImage(dialogImage, 176, 208, 3);
		}
		dirtyMask &= ~0x10;

		String s = TextRenderer.texts[18];
		if (useAltLabels) {
			s = TextRenderer.texts[19];
		}

		// Text 18 (19 with useAltLabels) is drawn on a line near the bottom edge, on every frame.
		TextRenderer.drawTextLine(graphics, s, 352, 176, 416 - TextRenderer.getFontHeight(0) / 8, 33);

	}

	private final static void handleDialogInput() {
		if ((stateFlags & dialogFlag) == 0) {
			return;
		}

		// Any key or tap leaves the dialog: to the MenuScreen state 22 when it is enabled in mode
		// 0, otherwise to the main menu. Input is cleared again after setState so the press does
		// not reach the next screen.
		if (anyKeyPressed() || anyPointerPressed()) {
			if (MenuScreen.isEnabled()
					&& MenuScreen.getMode() == 0) {
				setState(22);
			} else {
				setState(4);
			}

			clearKeys();
			clearPointer();
		}
	}

	public final static void selectMainOption() {
		// Delegates when MenuScreen is enabled in mode 1, or whenever getMode returns 2. Otherwise
		// entry 0 opens play (13), entry 1 settings (6) and entry 2 the exit confirmation (15).
		if (MenuScreen.isEnabled() && MenuScreen.getMode() == 1 || MenuScreen.getMode() == 2) {
			selectModeOption();
			return;
		}
		switch (Backdrop.selectedIndex) {
			case 0:
				setState(13);
				Effects.stopSound();
				break;
			case 1:
				setState(6);
				break;
			case 2:
				setState(15);
				break;
		}
	}

	public final static void selectModeOption() {
		// Entry 2 falls through to entry 3 unless mode 1 applies. In mode 1, entry 2 opens state
		// 22; in mode 2, entries 2 and 3 both reach state 22 through the second test; anything
		// else ends at the exit confirmation.
		switch (Backdrop.selectedIndex) {
			case 0:
				setState(13);
				Effects.stopSound();
				break;
			case 1:
				setState(6);
				break;
			case 2:
				if (MenuScreen.isEnabled()
						&& MenuScreen.getMode() == 1) {
					setState(22);
					break;
				}
			case 3:
				if (MenuScreen.isEnabled()
						&& MenuScreen.getMode() == 2) {
					setState(22);
				} else {
					setState(15);
				}
				break;
		}
	}

	public final static void playSound(int sound, int loop) {
		// Does nothing while sound is off, so callers need not check.
		if (soundEnabled) {
			Effects.play(0, sound, loop, 100, 1);
		}
	}

	public final static void selectSoundOption() {
		switch (Backdrop.selectedIndex) {
			// Forcing the phase to 0x201 skips state 3's entry branch. The dialog prepared during
			// loading is still drawn by drawState, and handleDialogInput waits for a press.
			case 0: // sound off
				soundEnabled = false;
				setState(3);
				statePhase = 0x201;
				break;
			case 1: // sound on
				soundEnabled = true;
				setState(3);
				statePhase = 0x201;
				// Played after enabling sound, so the confirmation sound is heard.
				playSound(1, 0);
				break;
		}
	}

	public final static void selectSettingsOption() {
		switch (Backdrop.selectedIndex) {
			case 0: // sound
				// Toggles sound and sets Backdrop.dirty so the menu repaints; the menu stays open.
				soundEnabled = !soundEnabled;
				if (soundEnabled) {
					playSound(1, 0);
				} else {
					Effects.stopSound();
				}
				Backdrop.dirty = true;
				break;
			case 1: // select language
				setState(1);
				break;
			case 2:
				setState(7);
				break;
			case 3: // about
				setState(11);
				break;
		}
	}

	public final static void selectLanguage() {
		// The selected entry index is used directly as the language id. It is saved before the
		// texts load; the screen then goes back to settings if it came from there, otherwise on to
		// state 2.
		languageIndex = Backdrop.selectedIndex;
		persistState(true);
		TextRenderer.loadLanguage(languageIndex);
		if (previousState == 6) {
			setState(6);
		} else {
			setState(2);
		}

		if (MenuScreen.isEnabled()) {
			MenuScreen.setLanguage(languageCode(languageIndex));
		}
	}

	public final static void selectPauseOption() {
		switch (Backdrop.selectedIndex) {
			// Entry 0 resumes the level, 1 goes to the stripe wipe, 2 to the info screen, and 3 to
			// the main menu, where leaveState frees the level.
			case 0:
				stateFlags &= ~runningFlag;
				setState(10);
				break;

			case 1:
				setState(19);
				break;

			case 2:
				setState(7);
				break;

			case 3:
				setState(4);
				break;
		}
	}

	public final static void selectResume() {
		// Entry 0 confirms a new game (16) when a saved level exists, otherwise it starts level 0
		// at once. Entry 1 continues the saved level. Both loads use mode 4 and return to the
		// curtain (18).
		if (Backdrop.selectedIndex == 0) {
			if (savedStage > 0) {
				setState(16);
			} else {
				LevelManager.goToLevel(0);
				persistState(true);
				startLoading(18, 4);
				setState(9);
			}
		} else if (Backdrop.selectedIndex == 1) {
			LevelManager.goToLevel(savedStage);
			startLoading(18, 4);
			setState(9);
		}
	}

	public final static void selectEndOption() {
		switch (Backdrop.selectedIndex) {
			case 0:
				stateFlags &= ~runningFlag;
				setState(10);
				break;

			case 1:
				setState(4);
				break;
		}
	}

	public final static void selectNewGameOption() {
		// Entry 0 goes back, and entry 1 restarts from level 0, saving the reset progress before
		// the load starts.
		switch (Backdrop.selectedIndex) {
			case 0:
				returnToPrevious();
				break;

			case 1:
				LevelManager.goToLevel(0);
				persistState(true);
				startLoading(18, 4);
				setState(9);
				break;
		}
	}

	public final static void selectExitOption() {
		// Entry 1 goes to state 5, which updateState turns into the unhandled -1.
		switch (Backdrop.selectedIndex) {
			case 0:
				returnToPrevious();
				break;

			case 1:
				setState(5);
				break;
		}
	}

	public final static void skipAction() {
	}

	public final static void skipCommand() {
	}

	private final static void loadPanelImage() {
		// The sheet is read once and kept. The button size and position are recomputed on every
		// call: a 80 × 40 frame 6 gives panelX 272 and panelY 376. panelReady lets drawPanel and
		// updatePanel run.
		if (panelImage == null) {
			panelImage = new SpriteSheet();
			openArchive("/1");
			panelImage.load(readArchiveEntry(4), 0);
			closeArchive();
		}

		panelWidth = panelImage.getFrameWidth(6);
		panelHeight = panelImage.getFrameHeight(6);
		panelX = 352 - panelWidth;
		panelY = 416 - panelHeight;

		needsPanelRedraw = true;
		panelReady = true;
	}

	private static final int chooseFrameIndex(boolean left, boolean touched) {
		// Frames come in pairs, with the touched frame first: option 2 touched gives frame 0,
		// untouched frame 1. Option 3 uses 6/7 on the left and 8/9 on the right; an unknown id
		// gives 0.
		if (left) {
			switch (leftOption) {
				case 0:
					return touched ? 2 : 3;
				case 1:
					return touched ? 4 : 5;
				case 2:
					return touched ? 0 : 1;
				case 3:
					return touched ? 6 : 7;
			}
		} else {
			switch (rightOption) {
				case 0:
					return touched ? 2 : 3;
				case 1:
					return touched ? 4 : 5;
				case 2:
					return touched ? 0 : 1;
				case 3:
					return touched ? 8 : 9;
			}
		}
		return 0;
	}

	private final static void drawPanel(Graphics graphics, int left, int right) {
		// Option ids are moved to their usual side. (-1, 0) becomes left 0, right -1; (-1, 2)
		// becomes left 2; (1, -1) becomes left -1, right 1; (0, 1) stays as it is; (-1, 3) matches
		// neither group and is kept. So options 0 and 2 end on the left and 1 on the right.
		if (((left == 1 || left == -1 || left == 2) && (right == 0 || right == -1 || right == 2))
				|| ((left == 0 || left == -1 || left == 2) && (right == 1 || right == -1 || right == 2))) {
			// some combinations are drawn with the two buttons swapped
			if (left == 1 || right == 2 || right == 0) {
				leftOption = right;
				rightOption = left;
			} else {
				leftOption = left;
				rightOption = right;
			}
		} else {
			leftOption = left;
			rightOption = right;
		}

		// The ids are stored even when nothing is painted, so checkPanelTouch's hit areas follow
		// the latest call.
		if (!needsPanelRedraw || !panelReady) {
			return;
		}

		needsPanelRedraw = false;
		TextRenderer.setFont(0);

		if (leftOption != -1) {
			// The background is restored under a button before its frame is drawn, because buttons
			// are repainted only when flagged, not every frame.
			TextRenderer.drawBackground(graphics, 0, panelY, panelWidth, panelHeight);

			int frame = chooseFrameIndex(true, leftHovered);

			panelImage.drawFrame(graphics, frame, 0, panelY, 0);
		}

		if (rightOption != -1) {
			TextRenderer.drawBackground(graphics, panelX, panelY, panelWidth, panelHeight);

			int frame = chooseFrameIndex(false, rightHovered);

			panelImage.drawFrame(graphics, frame, panelX, panelY, 0);
		}
	}

	/**
	 * The right soft key (19) means back and the left one (18) means confirm. Keys are cleared
	 * after handling, so one press acts once.
	 */
	private final static void updatePanel() {
		if (!panelReady) {
			return;
		}

		checkPanelTouch();

		if (isKeyPressed(19)) // right soft key
		{
			switch (state) {
				case 1:
					if (previousState == 6) {
						returnToPrevious();
					}
					break;
				case 6:
					returnToPrevious();
					break;
				case 7:
					returnToPrevious();
					break;
				case 11:
					returnToPrevious();
					break;
				case 13:
					setState(4);
					break;
				case 14:
					setState(4);
					break;
				case 15:
					setState(4);
					break;
				case 16:
					setState(13);
					break;
				case 17:
					setState(4);
					break;
			}
			BaseCanvas.clearKeys();
		} else if (isKeyPressed(18)) // left soft key
		{
			switch (state) {
				case 1:
				case 2:
				case 4:
				case 6:
				case 13:
				case 15:
				case 16:
				case 17:
					// Menus confirm through Backdrop.confirmPressed; Backdrop then acts on its
					// current selection.
					Backdrop.confirmPressed = true;
					break;
				case 10:
					// During play, the left soft key pauses while keys remain. Once all are
					// collected it starts the stripe wipe, which then loads the next level or
					// shows the results.
					if (!LevelManager.hasCollectedAllKeys()) {
						setState(8);
						break;
					}
					setState(19);
					break;
				case 14:
					// resultMode 3 returns to the menu. Mode 2 with a valid level restarts from
					// level 0 and loads straight back into play (10), skipping the curtain.
					if (LevelManager.resultMode == 3) {
						setState(4);
						break;
					}
					if (LevelManager.resultMode == 2
							&& LevelManager.currentLevelID >= 0) {
						LevelManager.goToLevel(0);
						persistState(true);
						startLoading(10, 4);
						setState(9);
					}
					break;
				case 20:
				case 21:
					setState(4);
					break;
			}
			BaseCanvas.clearKeys();
		}
	}

	/**
	 * A pointer over a button highlights it. A release inside a button feeds -6 or -7 through
	 * keyReleased, the same path as a physical soft key, and then clears the pointer so one tap
	 * acts once. A hover over the left button returns early, so the right button is not checked in
	 * that frame.
	 */
	private final static void checkPanelTouch() {
		if (leftOption != -1) {
			if (isPointerIn(0, panelY, panelWidth, panelHeight)) {
				leftHovered = true;
				rightHovered = false;
				needsPanelRedraw = true;
				return;
			} else {
				leftHovered = false;
				rightHovered = false;
				needsPanelRedraw = true;

				// The left release is checked only when isPointerIn reports false for that area.
				if (isPointerReleasedIn(0, panelY, panelWidth, panelHeight)) {
					leftHovered = false;
					rightHovered = false;
					needsPanelRedraw = true;
					canvasInstance.keyReleased(-6);
					clearPointer();
					return;
				}
			}
		}
		if (rightOption != -1) {
			if (isPointerIn(panelX, panelY, panelWidth, panelHeight)) {
				leftHovered = false;
				rightHovered = true;
				needsPanelRedraw = true;
			} else {
				leftHovered = false;
				rightHovered = false;
				needsPanelRedraw = true;
			}

			if (isPointerReleasedIn(panelX, panelY, panelWidth, panelHeight)) {
				leftHovered = false;
				rightHovered = false;
				needsPanelRedraw = true;
				canvasInstance.keyReleased(-7);
				clearPointer();
			}
		}
	}

	private final static void showInfoScreen() {
		// The title is text 2 and the body text 33, or 34 with useAltLabels. The body becomes
		// scroll text drawn over sheet 3, which also serves as the background.
		stateFlags |= infoFlag;
		dirtyMask |= 0x20;

		if (previousState == 8) {
			titleLabel = TextRenderer.texts[2];
			currentLabel = TextRenderer.texts[33];
		} else {
			titleLabel = TextRenderer.texts[2];
			currentLabel = TextRenderer.texts[33];
		}

		if (useAltLabels) {
			currentLabel = TextRenderer.texts[34];
		}

		TextRenderer.setScrollText(currentLabel, 277);
		LevelManager.loadSheet(3);
		loadPanelImage();
	}

	private final static void drawInfoScreen(Graphics graphics) {
		if ((stateFlags & infoFlag) == 0) {
			return;
		}

		// The background is painted only once after showInfoScreen. Title, scroll text and the
		// back button (option 1, right) are drawn every frame.
		if ((dirtyMask & 0x20) != 0) {
			LevelManager.sheets[3].drawFrame(graphics, 0, 0, 0, 0);

			dirtyMask &= ~0x20;
		}

		TextRenderer.setFont(0);
		TextRenderer.drawWrapped(titleLabel, graphics, 352, 176, 5, 17);
		if (TextRenderer.hasScrollText()) {
			TextRenderer.drawScrollText(graphics, LevelManager.sheets[3], 0);
		}
		drawPanel(graphics, 1, -1);
	}

	private final static void updateInfo() {
		if ((stateFlags & infoFlag) == 0) {
			return;
		}

		updatePanel();
	}

	private final static void showVersion() {
		// The {_V_} placeholder in text 26 is replaced with the MIDlet-Version attribute of the
		// application descriptor.
		stateFlags |= versionFlag;
		dirtyMask |= 0x2;

		LevelManager.loadSheet(3);
		loadPanelImage();

		TextRenderer.setScrollText(TextRenderer.replace(
				TextRenderer.getText(26), "{_V_}",
				BeetleJuGoldMIDlet.instance.getAppProperty("MIDlet-Version")), 277);
	}

	private final static void drawVersion(Graphics graphics) {
		if ((stateFlags & versionFlag) == 0) {
			return;
		}

		// Like the info screen: the background is painted once, then the title (text 25), scroll
		// text and back button are drawn every frame.
		if ((dirtyMask & 0x2) != 0) {
			LevelManager.sheets[3].drawFrame(graphics, 0, 0, 0, 0);

			dirtyMask &= ~0x2;
		}

		TextRenderer.setFont(0);
		TextRenderer.drawWrapped(TextRenderer.getText(25), graphics, 352, 176, 5, 17);
		if (TextRenderer.hasScrollText()) {
			TextRenderer
					.updateScrollText(TextRenderer.getText(26));
			TextRenderer.drawScrollText(graphics, LevelManager.sheets[3], 0);
		}

		drawPanel(graphics, 1, -1);
	}

	private final static void updateVersion() {
		if ((stateFlags & versionFlag) == 0) {
			return;
		}

		updatePanel();
	}

	/**
	 * Draws the level once with black bars that leave a centred tileWidth × tileHeight window. For
	 * example, a 200 × 240 view leaves 88-pixel bars above and below and 76-pixel bars at the
	 * sides.
	 */
	public static void startCurtain() {
		needsPanelRedraw = true;
		curtainWidth = LevelManager.tileWidth;
		curtainHeight = LevelManager.tileHeight;

		LevelManager.render(screenGraphics, false);

		screenGraphics.setClip(0, 0, 352, 416);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 352, (416 - curtainHeight) / 2);
		screenGraphics.fillRect(0, (416 + curtainHeight) / 2, 352, (416 - curtainHeight) / 2);
		screenGraphics.fillRect(0, 0, (352 - curtainWidth) / 2, 416);
		screenGraphics.fillRect((352 + curtainWidth) / 2, 0,
				(352 - curtainWidth) / 2, 416);

		TextRenderer.setFont(3);
		TextRenderer.drawWrapped(TextRenderer.getText(42) + " " + (LevelManager.currentLevelID + 1), screenGraphics, 352,
				176, TextRenderer.getLineHeight(), 17);

		curtainTimer = 0;
	}

	public static void expandCurtain() {
		// The timer is counted up by drawCurtain, so the reveal waits 41 drawn frames. After that
		// the window grows by 35 × 41 pixels per frame, about a tenth of 352 × 416; from a width
		// of 200, five growth frames reach 375 and start the level.
		if (curtainTimer <= 40) {
			return;
		}

		curtainWidth += 35;
		curtainHeight += 41;

		if (curtainWidth >= 352) {
			setState(10);
		}
	}

	public static void drawCurtain(Graphics graphics) {
		// During the wait only the counter moves, and the picture drawn by startCurtain stays on
		// screen. Afterwards the level, the bars and the level number are redrawn every frame.
		if (curtainTimer <= 40) {
			curtainTimer++;
			return;
		}

		LevelManager.render(screenGraphics, false);

		screenGraphics.setClip(0, 0, 352, 416);
		screenGraphics.setColor(0);
		screenGraphics
				.fillRect(0, 0, 352, (416 - curtainHeight) / 2);
		screenGraphics.fillRect(0, (416 + curtainHeight) / 2, 352, (416 - curtainHeight) / 2);
		screenGraphics.fillRect(0, 0, (352 - curtainWidth) / 2, 416);
		screenGraphics.fillRect((352 + curtainWidth) / 2, 0,
				(352 - curtainWidth) / 2, 416);

		TextRenderer.setFont(3);
		TextRenderer.drawWrapped(TextRenderer.getText(42) + " " + (LevelManager.currentLevelID + 1), screenGraphics, 352,
				176, TextRenderer.getLineHeight(), 17);
	}

	public static void collectGarbage() {
		// Runs on leaving the curtain, after a load has finished.
		System.gc();
	}

	public static void startStripeWipe() {
		// The level is rendered once; drawStripes then paints black columns over it.
		needsPanelRedraw = true;
		stripeOffset = 0;

		LevelManager.render(screenGraphics, true);
	}

	public static void updateStripes() {
		// The redraw flag is set every frame because the stripes paint over the panel.
		needsPanelRedraw = true;

		// A lost level with the demo not over restarts through the curtain. A won level loads the
		// next level, or shows results (21) after the last one. When hasNoLives holds, state 20
		// follows.
		if (stripeOffset > 35) {
			if (LevelManager.isDead() && !LevelManager.hasNoLives()) {
				LevelManager.restartLevel();

				setState(18);
			} else if (LevelManager.hasCollectedAllKeys()) {
				// mapPaths gives the level count. Setting baseScore to score makes the next
				// level's summary show only the points gained there (score - baseScore). The
				// totals grow, and progress is saved before the next load.
				if (LevelManager.currentLevelID + 1 < LevelManager.mapPaths.length) {
					LevelManager.goToLevel(LevelManager.currentLevelID + 1);
					LevelManager.baseScore = LevelManager.score;
					totalPickedKeys += LevelManager.pickedKeys;
					totalTime += LevelManager.playTime;
					persistState(true);
					startLoading(18, 4);
					setState(9);
				} else {
					setState(21);
				}
			} else if (LevelManager.hasNoLives()) {
				setState(20);
			} else {
				LevelManager.restartLevel();

				setState(18);
			}
		}
	}

	public static void drawStripes(Graphics graphics) {
		// Ten columns start at x 0, 35, …, 315, and each widens by 2 per frame from its left edge.
		// At an offset of 35 they meet and cover x 0–350; updateStripes acts once the offset
		// passes 35, that is after 18 draws (offset 36).
		int stripeWidth = 35;
		graphics.setColor(0);
		for (int i = 0; i < 10; i++) {
			graphics.fillRect(i * stripeWidth, 0, stripeOffset, 416);
		}
		stripeOffset += 2;
	}

	public static void onClose() {
	}

	public static void initBanner() {
		// Builds a single animated sprite; updateBanner and drawBanner skip null entries.
		bannerSprites = new Sprite[1];

		short[] spriteData = {8, 0, 0};
		bannerSprites[0] = new Sprite(spriteData);
		bannerSprites[0].setAnimation(0);
		bannerSprites[0].setFlag(Sprite.SCREEN);
	}

	public static void updateBanner() {
		for (int i = 0; i < bannerSprites.length; i++) {
			if (bannerSprites[i] != null) {
				bannerSprites[i].update();
			}
		}
	}

	public static void drawBanner(Graphics graphics) {
		for (int i = 0; i < bannerSprites.length; i++) {
			if (bannerSprites[i] != null) {
				bannerSprites[i].draw(graphics, 0, 0);
			}
		}
	}

	private final static void enableRunning() {
		stateFlags |= runningFlag;
	}

	private final static void disableRunning() {
		// Besides dropping the running flag, this releases the renderer's loaded images.
		stateFlags &= ~runningFlag;

		TextRenderer.releaseImages();
	}

	private final static void markRunning() {
		stateFlags |= runningFlag;
	}

	/**
	 * A dead level shows text 41. A completed level shows text 43 for three seconds after play
	 * stopped, then a centred summary box built from two frames of sheet 10, which is loaded here
	 * if it is missing.
	 */
	private final static void drawScore(Graphics graphics) {
		if ((stateFlags & runningFlag) == 0) {
			return;
		}

		LevelManager.render(graphics, true);

		if (LevelManager.isDead()) {
			TextRenderer.setFont(3);
			TextRenderer.drawWrapped(TextRenderer.getText(41), graphics, 352, 176, 208, 3);
		} else if (LevelManager.hasCollectedAllKeys()) {
			if ((System.currentTimeMillis() - lastActionMillis) <= 3000L) {
				TextRenderer.setFont(3);
				TextRenderer.drawWrapped(TextRenderer.getText(43), graphics, 352, 176, 208, 3);
			} else {
				if (LevelManager.sheets[10] == null) {
					LevelManager.loadSheet(10);
					cachedWidth = LevelManager.sheets[10].getFrameWidth(0);
					cachedHeight = LevelManager.sheets[10].getFrameHeight(0);
				}

				SpriteSheet sheet = LevelManager.sheets[10];
				int x = (352 - cachedWidth) / 2;
				int y = (416 - cachedHeight) / 2;

				sheet.drawFrame(graphics, 0, x, y, 0);
				sheet.drawFrame(graphics, 1, x + cachedWidth / 2, y + cachedHeight / 2, 0);

				TextRenderer.setFont(3);
				// Language index 2, which languageCode maps to FR, gets a space before the colon.
				TextRenderer.drawWrapped(TextRenderer.getText(44)
						+ (languageIndex == 2 ? " " : "") + ": "
						+ (LevelManager.score - LevelManager.baseScore), graphics, cachedWidth, x + (cachedWidth / 10), y
						+ (cachedHeight / 10), 0);
				// Time is shown as mm:ss with zero padding: a playTime of 125 gives 125 / 60 = 2
				// and 125 % 60 = 5, so "02:05".
				TextRenderer.drawWrapped(TextRenderer.getText(45)
						+ (languageIndex == 2 ? " " : "") + ": "
						+ (LevelManager.playTime / 60 < 10 ? "0" : "")
						+ (LevelManager.playTime / 60)
						+ ":"
						+ (LevelManager.playTime % 60 < 10 ? "0" : "")
						+ (LevelManager.playTime % 60), graphics, cachedWidth, x + (cachedWidth / 10), y
						+ (cachedHeight / 10) + TextRenderer.getLineHeight(),
						0);

				TextRenderer.drawWrapped(TextRenderer.getText(46)
						+ (languageIndex == 2 ? " " : "") + ": \n"
						+ LevelManager.pickedKeys + " / "
						+ LevelManager.initialKeys, graphics, cachedWidth, x + (cachedWidth / 10), y
						+ (cachedHeight / 8) + 2 * TextRenderer.getLineHeight(),
						0);
			}
		}
	}

	private final static void updateRunning() {
		// Touch is turned into key presses before the running check, so it applies in every frame
		// of state 10.
		handlePointer();

		if ((stateFlags & runningFlag) == 0) {
			return;
		}

		if (LevelManager.isDead()
				|| LevelManager.hasCollectedAllKeys()) {
			// A lost level moves to the stripe wipe three seconds after play stopped. A completed
			// level waits here for the left soft key, which updatePanel handles.
			if (System.currentTimeMillis() - lastActionMillis > 3000L) {
				if (!LevelManager.hasCollectedAllKeys()) {
					setState(19);
				}
			}
		} else {
			// lastActionMillis is refreshed only while play goes on, which freezes it at the
			// moment the level ends.
			LevelManager.update();
			lastActionMillis = System.currentTimeMillis();

			// Any held key restarts the idle clock. Without one for 15 000 ms the screen switches
			// to state 8, the pause state.
			if (getPressedKey() >= 0) {
				lastCheckMillis = System.currentTimeMillis();
			}

			// no input for 15 seconds ends the game
			if (System.currentTimeMillis() - lastCheckMillis > 15000L) {
				setState(8);
			}
		}
	}

	/**
	 * The save layout is 16 bytes: 0 sound flag, 1 languageIndex, 2–5 baseScore, 6–9
	 * totalPickedKeys, 10–13 totalTime, 14 unlockState, 15 currentLevelID.
	 */
	public static void persistState(boolean save) {
		// On save, every field is written into the buffer first, so the store always receives a
		// whole 16-byte record.
		if (save) {
			boolean sound = soundEnabled;
			writeByte(saveData, 0, (byte) (sound ? 1 : 0));
			writeByte(saveData, 1, (byte) languageIndex);
			writeInt(saveData, 2, LevelManager.baseScore);
			writeInt(saveData, 6, totalPickedKeys);
			writeInt(saveData, 10, totalTime);
			writeByte(saveData, 14, (byte) LevelManager.unlockState);
			writeByte(saveData, 15, (byte) LevelManager.currentLevelID);
		}
		RecordStore store = null;
		try {
			// RecordStore.openRecordStore with true creates the store if it is missing. Record ids
			// start at 1, so the first addRecord gets id 1, which setRecord and getRecord then
			// use.
			store = RecordStore.openRecordStore("/jewel_star.sav", true);
			if (store.getNumRecords() <= 0) {
				// Loading from an empty store only sets languageIndex to -1 and returns before the
				// read-back below; all other fields keep their current values.
				if (!save) {
					languageIndex = -1;
					return;
				}
				store.addRecord(saveData, 0, 16);
			} else if (save) {
				store.setRecord(1, saveData, 0, 16);
			} else {
				store.getRecord(1, saveData, 0);
			}
		} catch (Exception ex) {
		} finally {
			// The store is closed also when adding, setting or reading the record throws.
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (Exception ex) {
			}
		}
		if (!save) {
			// The read-back also runs when an exception was swallowed above, and then uses
			// whatever saveData already holds. Byte 0, the sound flag, is written but not read
			// back here.
			languageIndex = readByte(saveData, 1);
			LevelManager.baseScore = readInt(saveData, 2);
			LevelManager.unlockState = readByte(saveData, 14);
			savedStage = readByte(saveData, 15);
			totalPickedKeys = readInt(saveData, 6);
			totalTime = readInt(saveData, 10);
		}
	}

	public static final String languageCode(int language) {
		// Maps 0–4 to the codes passed to MenuScreen.setLanguage; -1 and any other value give EN.
		switch (language) {
			case 0:
				return "DE";
			case 1:
				return "EN";
			case 2:
				return "FR";
			case 3:
				return "SP";
			case 4:
				return "PT";
			default:
				return "EN";
		}
	}

	// Turns a touch position into a direction or fire key press
	public static void handlePointer() {
		// The vertical offset below is 416 - y - 208 = 208 - y, positive above the centre. Both
		// the slope and the product use a horizontal offset of 1 when the touch is on the centre
		// column, so the division never sees zero.
		int centerX = 176;
		int centerY = 208;
		if (BaseCanvas.pointerY >= 0 && BaseCanvas.pointerX >= 0) {
			int slope = (416 - BaseCanvas.pointerY - centerY)
					/ (BaseCanvas.pointerX - centerX != 0 ? BaseCanvas.pointerX - centerX : 1);
			int product = (416 - BaseCanvas.pointerY - centerY)
					* (BaseCanvas.pointerX - centerX != 0 ? BaseCanvas.pointerX - centerX : 1);
			int key = -99;
			// Above the centre starts as Canvas.UP (1) and down to y 312 as Canvas.DOWN (6); lower
			// touches start with no direction (-99).
			if (BaseCanvas.pointerY <= centerY) {
				key = 1;
			} else if (BaseCanvas.pointerY > centerY && BaseCanvas.pointerY < 312) {
				key = 6;
			}
			// With integer division, a slope of magnitude below 1 means the touch is more
			// horizontal than vertical, and the sign of the product picks its side. At (300, 100)
			// the offset is 108 by 124, so the slope is 0 and the product positive, and UP becomes
			// RIGHT (5). At (60, 300) the offset is -92 by -116, so the product is positive and
			// DOWN becomes LEFT (2). Below y 312, such touches still give LEFT or RIGHT.
			if (Math.abs(slope) < 1 && product >= 0) {
				key = key == 1 ? 5 : 2;
			} else if (Math.abs(slope) < 1 && product < 0) {
				key = key == 1 ? 2 : 5;
			}
			// The corner above the panel on the left, sized by LevelManager.ammoW and ammoH,
			// overrides any direction with FIRE (8).
			if (BaseCanvas.pointerY >= panelY - LevelManager.ammoH
					&& BaseCanvas.pointerX <= 10 + LevelManager.ammoW) {
				key = 8;
			}
			if (key != -99) {
				BeetleJuGoldMIDlet.canvas.keyPressed(key);
			}
			// Releasing the pointer releases FIRE as a key but clears all keys for a direction, so
			// movement stops when the finger lifts.
			if (BaseCanvas.pointerReleased) {
				BaseCanvas.clearPointer();
				if (key == 8) {
					BeetleJuGoldMIDlet.canvas.keyReleased(key);
				} else {
					BaseCanvas.clearKeys();
				}
			}
			// Dragging into another direction clears the keys held from the old one before the new
			// one is recorded.
			if (BaseCanvas.pointerDragged && lastKeyAction != key) {
				BaseCanvas.clearKeys();
			}
			lastKeyAction = key;
			return;
		}
	}

	public static void drawIntro(Graphics graphics) {
		// While the effect runs, each frame is blanked, text 48 is drawn above the centre, and the
		// effect is advanced and rendered. The panel is drawn either way but only takes input once
		// the effect has finished.
		if (!introEffect.isFinished()) {
			graphics.setColor(0);
			graphics.setClip(0, 0, 352, 416);
			graphics.fillRect(0, 0, 352, 416);
			introEffect.advance();
			TextRenderer.setFont(0);
			TextRenderer.drawWrapped(TextRenderer.getText(48), graphics, 352, 176, 104, 3);
			needsPanelRedraw = true;
			introEffect.render();
		}
		drawPanel(graphics, 0, -1);
	}

	public static void drawResults(Graphics graphics) {
		graphics.setClip(0, 0, 352, 416);
		LevelManager.sheets[3].drawFrame(graphics, 0, 0, 0, 0);
		SpriteSheet sheet = LevelManager.sheets[10];
		int x = (352 - cachedWidth) / 2;
		// The box sits directly above the panel: with panelY 376 and a box height of 200, y is
		// 176, and text 49 goes just above the box.
		int y = panelY - cachedHeight;
		sheet.drawFrame(graphics, 0, x, y, 0);
		sheet.drawFrame(graphics, 1, x + cachedWidth / 2, y + cachedHeight / 2, 0);
		TextRenderer.setFont(3);
		TextRenderer.drawWrapped(TextRenderer.getText(44)
				+ (languageIndex == 2 ? " " : "") + ": \n"
				+ LevelManager.score, graphics, cachedWidth, x + cachedWidth / 10, y + cachedHeight / 10, 0);
		// totalTime and totalPickedKeys only grow when moving on to a next level, so the last level's
		// time and collected count are added here.
		TextRenderer.drawWrapped(TextRenderer.getText(45)
				+ (languageIndex == 2 ? " " : "") + ": "
				+ ((totalTime + LevelManager.playTime) / 60 < 10 ? "0" : "")
				+ ((totalTime + LevelManager.playTime) / 60)
				+ ":"
				+ ((totalTime + LevelManager.playTime) % 60 < 10 ? "0" : "")
				+ ((totalTime + LevelManager.playTime) % 60), graphics, cachedWidth, x + cachedWidth / 10,
				y + cachedHeight / 10 + 2 * TextRenderer.getLineHeight(), 0);
		// The key count likewise adds the last level's keys to the running total.
		TextRenderer.drawWrapped(TextRenderer.getText(46)
				+ (languageIndex == 2 ? " " : "") + ": \n"
				+ (totalPickedKeys + LevelManager.pickedKeys), graphics, cachedWidth, x + cachedWidth / 10,
				y + cachedHeight / 8 + 3 * TextRenderer.getLineHeight(), 0);
		TextRenderer.setFont(0);
		TextRenderer.drawWrapped(TextRenderer.getText(49), graphics, 352, 176, y - 5, 33);
		drawPanel(graphics, 0, -1);
	}

}
