/*
 * Plays scripted cutscenes. loadScript reads one "end"-terminated section of a text script into a
 * queue of ScriptCommand objects, and builds portrait pairs for each pilot named by a 'c' line as
 * it goes. isComplete then steps through that queue as the caller feeds it ticks, so loadScript
 * must run first because it sets the cursor. The needsRefresh flag is set whenever the cursor
 * moves, and it makes runCommand do a command's one-time setup before its per-tick work. The node
 * tree returned by getRootNode holds a black background, the main sprite, the dialog box and the
 * portraits, plus a backdrop whose colour is tweened along waypoint paths.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.calridor.shop.ShopGlobals;

public final class CutsceneController
{
    private Node    rootNode;
    private Node    portraitLayer;
    private Node    sceneRoot;
    private DialogBox dialogBox;
    /**
     * Hex values parsed by setWaypoints; the backdrop tweens from each one to the next. Set to
     * null once the last leg has finished.
     */
    private int[]   waypointArray;
    private int     waypointIndex;
    /**
     * Duration handed to every backdrop tweenTo on the current path; it is the last '|'-separated
     * value of the waypoint string.
     */
    private int     segmentDuration;
    private PatternFill backdrop;
    private FilledRect backgroundLayer;
    /**
     * Portrait currently shown on the right, chosen by a type 3 command; null when that side is
     * empty.
     */
    private NameFilter rightPanel;
    private DelegatingCell mainSprite;
    /**
     * Set to -1 by loadScript and to the dialog box's selected row when a type 9 choice finishes;
     * it keeps that value until the next choice or the next loadScript.
     */
    private int     selectedIndex;
    private GameMap gameMap;
    /**
     * Maps a pilot name to a ListPair whose first list holds right-side portraits and whose second
     * list holds left-side ones, each keyed by pose name.
     */
    private KeyedList portraitRegistry;
    /**
     * True while the command under the cursor still needs its one-time setup; set by loadScript
     * and after each cursor move, cleared by runCommand.
     */
    private boolean needsRefresh;
    private ListCursor commandCursor;
    /**
     * Left-side counterpart of rightPanel, taken from the second list of a ListPair.
     */
    private NameFilter leftPanel;
    private LoopPlayer effect;
    private Interpolator transition;
    private ChainList commandQueue;
    /**
     * Name and tag set by a type 13 command and passed to the dialog box with every later type 1
     * line; null means none is passed.
     */
    private String  speakerPortrait;
    private String  speakerTag;
    /**
     * True when the current type 1 line was "null", so it finishes on its first call without
     * waiting on the dialog box.
     */
    private boolean lineBlank;
    private int     waitTicks;
    /**
     * Fields from here down hold the state of the type 10 memory sequence and are only used while
     * it runs; the node, fade and scene references are dropped when it ends.
     */
    private Node[]  memoryCells;
    private FilledRect memoryLayer;
    private PatternFill memoryFade;
    private SceneLoader memoryScene;
    private int     memoryIndex;
    /**
     * 0 while fading in, 1 while holding, 2 while fading out.
     */
    private int     memoryPhase;
    private int     memoryCountdown;
    /**
     * Becomes true on the first key press during a hold; after that every hold waits for a press
     * instead of timing out, and only then can the sequence end.
     */
    private boolean memoryPressed;

    /**
     * Builds the node tree once: sceneRoot carries the black background, main sprite, dialog box
     * and portrait layer, and rootNode carries sceneRoot followed by the backdrop. The GameMap is
     * kept for the cursor and camera commands.
     */
    public CutsceneController(GameMap gameMap)
    {
        this.gameMap = gameMap;
        commandQueue = new ChainList();
        portraitRegistry = new KeyedList();
        rootNode = new EmptyWidget();
        sceneRoot = new EmptyWidget();
        mainSprite = new DelegatingCell(null);
        dialogBox = new DialogBox(ShopGlobals.screenWidth, 50);
        portraitLayer = new EmptyWidget();
        backdrop = new PatternFill();
        backgroundLayer = new FilledRect();
        backgroundLayer.setColorAndSize(0xff000000, ShopGlobals.screenWidth, ShopGlobals.screenHeight);
        // Precedence makes this -((screenHeight - 228) >> 1). On a 320-pixel screen that is -46,
        // which offsets the +46 that type 8 gives rootNode outside full-screen mode.
        backgroundLayer.setOffset(0, -(ShopGlobals.screenHeight-228>>1));
        
        // The box is 50 high, so at y 178 its bottom edge lands on 228, the scene height used
        // throughout; portraits also stand on y 178.
        dialogBox.setOffset(0, 178);
        sceneRoot.addChild(backgroundLayer);
        sceneRoot.addChild(mainSprite);
        sceneRoot.addChild(dialogBox);
        sceneRoot.addChild(portraitLayer);
        rootNode.addChild(sceneRoot);
        rootNode.addChild(backdrop);
    }

    /**
     * Sections are runs of lines, each closed by a line reading "end", and section counts from 0,
     * so section 2 first skips two whole sections. The queue, portrait registry and selectedIndex
     * are reset first. An IOException ends loading silently at whatever point it occurs.
     */
    public final void loadScript(String path, int section)
    {
        try
        {
            InputStream stream = ShopGlobals.resources.open(path, (byte)-1);
            // Scratch buffer handed to every readLine call.
            byte buffer[] = new byte[1024];
            boolean beforeFirstText = true;
            commandQueue.clear();
            portraitRegistry.clear();
            selectedIndex = -1;
            // skip the sections that come before the requested one
            for(int k = section; k != 0; k--)
                for(String line = null; !"end".equals(line); line = GameUtil.readLine(stream, buffer)) { }

            // Each remaining line up to "end" becomes one command; blank lines and lines starting
            // with '#' are skipped as comments.
            for(;;)
            {
                String line = GameUtil.readLine(stream, buffer);
                if("end".equals(line))
                    break;
                if(line.length() == 0 || line.charAt(0) == '#')
                    continue;
                // The first character picks the command type and everything from index 2 becomes
                // its arguments, so a line reads as a letter, one separator character, then the
                // arguments.
                ScriptCommand command = new ScriptCommand(this);
                switch(line.charAt(0))
                {
                case 'a':
                    ScriptCommand.setType(command, (byte)11);
                    break;

                case 'b':
                    ScriptCommand.setType(command, (byte)0);
                    break;

                case 'c':
                    ScriptCommand.setType(command, (byte)3);
                    // For a line such as "c l|lina|stand|smile" the pilot name runs from index 4
                    // to the next '|', giving "lina".
                    String pilot = line.substring(4, line.indexOf('|', 4));
                    // Portraits are built at load time, only for the first 'c' line naming each
                    // pilot; "null" builds nothing.
                    if(!pilot.equals("null") && portraitRegistry.indexOf(pilot) == -1)
                    {
                        // pilots and poses are parallel tables indexed by p; the name must be one
                        // of these six, since the search below has no bound.
                        String pilots[] = { "logan", "vince", "lina", "zarlotte", "soldier", "agafuse" };
                        String poses[][] = { { "stand", "angry", "walk" }, { "stand" }, { "stand" }, { "sit" }, { "stand" }, { "stand" } };
                        int p;
                        for(p = 0; !pilot.equals(pilots[p]); p++) { }
                        // The first list gets right-side portraits and the second list left-side
                        // ones, each keyed by pose.
                        ListPair portraits = new ListPair(this);
                        // One right and one left portrait per pose, so logan gets three of each
                        // and every other pilot gets one.
                        for(int q = 0; q != poses[p].length; q++)
                        {
                            // Each NameFilter pairs a body cell (first) with a dimmed overlay
                            // (second), which is added as the body's child further down.
                            NameFilter rightPortrait = new NameFilter(this);
                            // Expression tables are filled only for vince and lina, whose single
                            // pose means q is always 0 here. rects holds four values per
                            // expression, read from r << 2, and offsets holds two, read from r <<
                            // 1; for lina's "talk" (r = 2) that is rects 0, 29, 13, 16 and offset
                            // 20, 13.
                            String expressionFiles[][] = { null, { "bvince_expression.png" }, { "blina_expression.png" }, null, null, null };
                            short expressionRects[][] = { null, { 0, 0, 13, 6, 0, 6, 13, 13, 0, 19, 14, 3 },
                                    { 0, 0, 13, 16, 0, 16, 13, 13, 0, 29, 13, 16, 0, 45, 13, 4 }, null, null, null };
                            String expressionNames[][][] = { null, { { "look", "smile", "think" } },
                                    { { "look", "smile", "talk", "think" } }, null, null, null };
                            short expressionOffsets[][] = { null, { 18, 24, 18, 23, 17, 26 },
                                    { 20, 13, 20, 15, 20, 13, 19, 15 }, null, null, null };
                            NameFilter leftPortrait = new NameFilter(this);
                            // Body image path, for example /img/pilot/blogan_angry.png.
                            InputStream poseStream = ShopGlobals.resources.open((new StringBuffer()).append("/img/pilot/b").append(pilot).append('_').append(poses[p][q]).append(".png").toString(), (byte)-1);
                            ImageSprite body = new ImageSprite(this, Image.createImage(poseStream), false);
                            poseStream.close();
                            // dimImage turns the body into a half-alpha black silhouette, shared
                            // by both sides' overlays.
                            Image dimmed = dimImage(ImageSprite.getImage(body));
                            NameFilter.setFirst(rightPortrait, new DelegatingCell(body));
                            NameFilter.setSecond(rightPortrait, new DelegatingCell(new ImageSprite(this, dimmed, false)));
                            // The left side reuses the same body image with the last ImageSprite
                            // flag set to true, as its dimmed overlay does.
                            NameFilter.setFirst(leftPortrait, new DelegatingCell(new ImageSprite(this, ImageSprite.getImage(body), true)));
                            NameFilter.setSecond(leftPortrait, new DelegatingCell(new ImageSprite(this, dimmed, true)));
                            if(expressionFiles[p] != null)
                            {
                                TextEntity sheet = ShopGlobals.renderer.openPath((new StringBuffer()).append("/img/pilot/").append(expressionFiles[p][q]).toString(), null);
                                String names[] = expressionNames[p][q];
                                short rects[] = expressionRects[p];
                                short offsets[] = expressionOffsets[p];
                                int width = dimmed.getWidth();
                                for(int r = 0; r != names.length; r++)
                                {
                                    // Right-side face, cut from the sheet and placed at its stored
                                    // offset; the table records its expression name for
                                    // markMatches.
                                    Tile face = ShopGlobals.renderer.createImage(sheet, rects[r << 2], rects[(r << 2) + 1], rects[(r << 2) + 2], rects[(r << 2) + 3], 0, 0, null);
                                    DelegatingCell faceCell = new DelegatingCell(face);
                                    faceCell.setOffset(offsets[r << 1], offsets[(r << 1) + 1]);
                                    NameFilter.getFirst(rightPortrait).addChild(faceCell);
                                    NameFilter.getTable(rightPortrait).put(faceCell, names[r]);
                                    Tile mirroredFace = ShopGlobals.renderer.createImage(sheet, rects[r << 2], rects[(r << 2) + 1], rects[(r << 2) + 2], rects[(r << 2) + 3], 0, 1, null);
                                    DelegatingCell mirroredCell = new DelegatingCell(mirroredFace);
                                    // The left-side face is placed by reflecting the x offset
                                    // across the body width: a 13-wide face at x 20 on a body W
                                    // wide goes to W - 33.
                                    mirroredCell.setOffset(-offsets[r << 1] + width - mirroredFace.getWidth(), offsets[(r << 1) + 1]);
                                    NameFilter.getFirst(leftPortrait).addChild(mirroredCell);
                                    NameFilter.getTable(leftPortrait).put(mirroredCell, names[r]);
                                }
                            }
                            // The overlay is attached last, so it is the body's final child.
                            NameFilter.getFirst(rightPortrait).addChild(NameFilter.getSecond(rightPortrait));
                            // The right portrait sits 10 pixels in from the right edge with its
                            // bottom on y 178; on a 240-wide screen a 100-wide body gets x 130.
                            NameFilter.getFirst(rightPortrait).setOffset((short)(ShopGlobals.screenWidth - NameFilter.getFirst(rightPortrait).getWidth() - 10), (short)(178 - NameFilter.getFirst(rightPortrait).getHeight()));
                            // Portraits start hidden; a type 3 command enables one.
                            NameFilter.getFirst(rightPortrait).enabled = false;
                            portraitLayer.addChild(NameFilter.getFirst(rightPortrait));
                            NameFilter.getFirst(leftPortrait).addChild(NameFilter.getSecond(leftPortrait));
                            // The left portrait sits 10 pixels from the left edge, with its bottom
                            // on y 178.
                            NameFilter.getFirst(leftPortrait).setOffset(10, (short)(178 - NameFilter.getFirst(leftPortrait).getHeight()));
                            NameFilter.getFirst(leftPortrait).enabled = false;
                            portraitLayer.addChild(NameFilter.getFirst(leftPortrait));
                            ListPair.getFirst(portraits).put(rightPortrait, poses[p][q]);
                            ListPair.getSecond(portraits).put(leftPortrait, poses[p][q]);
                        }
                        portraitRegistry.put(portraits, pilot);
                    }
                    break;

                case 'd':
                    ScriptCommand.setType(command, (byte)5);
                    break;

                case 'f':
                    ScriptCommand.setType(command, (byte)2);
                    break;

                case 'g':
                    ScriptCommand.setType(command, (byte)6);
                    break;

                case 'h':
                    ScriptCommand.setType(command, (byte)7);
                    break;

                case 'm':
                    ScriptCommand.setType(command, (byte)8);
                    break;

                case 'q':
                    ScriptCommand.setType(command, (byte)9);
                    break;

                case 's':
                    ScriptCommand.setType(command, (byte)4);
                    break;

                case 't':
                    ScriptCommand.setType(command, (byte)1);
                    break;

                case 'v':
                    ScriptCommand.setType(command, (byte)13);
                    break;

                case 'w':
                    ScriptCommand.setType(command, (byte)12);
                    break;

                case 'x':
                    ScriptCommand.setType(command, (byte)14);
                    break;

                case 'z':
                    ScriptCommand.setType(command, (byte)10);
                    break;
                }
                ScriptCommand.setArgs(command, line.substring(2));
                // "8000" goes through the hex parse of type 5, so the pause counts down 32768 by
                // ticks. Only the first type-1 command gets one.
                if(beforeFirstText && ScriptCommand.getType(command) == 1)
                {
                    // insert a wait before the first line of text
                    ScriptCommand pause = new ScriptCommand(this);
                    ScriptCommand.setArgs(pause, "8000");
                    ScriptCommand.setType(pause, (byte)5);
                    commandQueue.addLast(pause);
                    beforeFirstText = false;
                }
                commandQueue.addLast(command);
            }
            stream.close();
            // The cursor starts on the first command, and needsRefresh makes the first isComplete
            // run its setup.
            commandCursor = commandQueue.iterator();
            needsRefresh = true;
        }
        catch(IOException ignored) { }
    }

    /**
     * Runs commands from the cursor onward, all with the same ticks, until one is still busy;
     * commands that finish at once chain within a single call. For example, with ticks 4, a type 6
     * move followed by a wait of "10" runs the move, then sets waitTicks to 16 and leaves 12.
     * Returns true only when the cursor is already past the last command at the start of the call.
     */
    public final boolean isComplete(int ticks)
    {
        if(commandCursor.sharesNode(commandQueue.endIterator()))
            return true;
        for(;;)
        {
            if(!runCommand(ticks))
                return false;
            commandCursor.moveNext();
            // A new command is under the cursor, so its setup must run before its per-tick work.
            needsRefresh = true;
            // reaching the end is reported on the next call
            if(commandCursor.sharesNode(commandQueue.endIterator()))
                return false;
        }
    }
    
    public final Node getRootNode() {
		return rootNode;
	}

    /**
     * -1 until a type 9 choice finishes in the current script.
     */
    public final int getSelectedIndex()
    {
        return selectedIndex;
    }

    /**
     * Runs the command under the cursor. The first call after the cursor moves does the setup in
     * the first switch; every call then does the per-tick work in the second. Returns true when
     * the command is finished. Types 0, 3, 6, 7, 8, 13 and 14 finish on their first call.
     */
    private boolean runCommand(int ticks)
    {
        // The cursor is never at the end here, since isComplete checks for that before every call.
        ScriptCommand command = (ScriptCommand)commandCursor.value();
        if(needsRefresh)
        {
            switch(ScriptCommand.getType(command))
            {
            case 0:
                try
                {
                    // "null" clears the main sprite; any other name loads /img/pilot/<name>.png.
                    if(ScriptCommand.getArgs(command).equals("null"))
                        mainSprite.setDelegate(null);
                    else
                    {
                        mainSprite.setDelegate(ShopGlobals.renderer.loadImage((new StringBuffer()).append("/img/pilot/").append(ScriptCommand.getArgs(command)).append(".png").toString(), null));
                        // Centred horizontally: a 160-wide image on a 240-wide screen gets x 40,
                        // and y is reset to the top.
                        mainSprite.offsetX = (short)(ShopGlobals.screenWidth-mainSprite.getWidth()>>1);
                        mainSprite.offsetY = 0;
                    }
                }
                catch(IOException ignored) { }
                break;

            case 1:
            case 9:
            case 12:
                // Arguments for types 1, 9 and 12 start with a side letter and a separator, so for
                // "r|Hello" the text is "Hello" and 'r' picks the speaking side below.
                String text = ScriptCommand.getArgs(command).substring(2);
                if(ScriptCommand.getType(command) == 1)
                {
                    // A "null" line still configures an empty dialog box and sets portrait
                    // brightness, but it finishes at once.
                    lineBlank = "null".equals(text);
                    if(lineBlank)
                        text = "";
                    // One-element arrays when type 13 set a name or tag, null otherwise.
                    String names[] = speakerPortrait != null ? new String[1] : null;
                    if(names != null)
                        names[0] = speakerPortrait;
                    String tags[] = speakerTag != null ? new String[1] : null;
                    if(tags != null)
                        tags[0] = speakerTag;
                    dialogBox.configure(tags, new String[] { text }, names, true, false);
                } else
                if(ScriptCommand.getType(command) == 9)
                {
                    // The text splits at the first '|' into the two options, for example "Yes|No".
                    String choiceA = text.substring(0, text.indexOf('|')), choiceB = text.substring(text.indexOf('|') + 1);
                    dialogBox.configure(null, new String[] { choiceA, choiceB }, null, true, true);
                } else
                if (ScriptCommand.getType(command) == 12)
                {
                    // For "Boom|ff000000|0|30000" the box shows "Boom" and the rest becomes the
                    // backdrop path, which decides how long this command lasts.
                    dialogBox.configure(null, new String[] { text.substring(0, text.indexOf('|')) }, null, true, false);
                    setWaypoints(text.substring(text.indexOf('|') + 1));
                    // Shake path around the sprite's current position, 3 pixels either way and
                    // back. It passes -1 where type 4 passes its parsed time, and the effect is
                    // advanced only while the backdrop path runs.
                    int spriteX = mainSprite.offsetX, spriteY = mainSprite.offsetY;
                    short shakePath[] = { (short)(spriteX - 3), (short)(spriteY - 3), (short)(spriteX + 3), (short)(spriteY + 3), (short)spriteX, (short)spriteY };
                    int shakeColors[] = { 0x800000, 0x800000 };
                    effect = new LoopPlayer();
                    effect.start(mainSprite, shakePath, shakeColors, null, -1, 2, 0, true);
                }
                NameFilter listener = null;
                NameFilter speaker;
                // 'l' means the left portrait speaks. The speaker's dimmed overlay is
                // hidden and the listener's shown, so only the speaker appears at full brightness.
                if ((ScriptCommand.getArgs(command)).charAt(0) == 'l')
                {
                    speaker = leftPanel;
                    listener = rightPanel;
                }
                else
                {
                    speaker = rightPanel;
                    listener = leftPanel;
                }
                // Either side may have no portrait yet, hence the null checks.
                if(speaker != null)
                	NameFilter.getSecond(speaker).visible = false;
                if(listener != null)
                	NameFilter.getSecond(listener).visible = true;
                break;

            case 2:
                setWaypoints(ScriptCommand.getArgs(command));
                break;

            case 3:
                // Arguments are side, name, pose and expression: "l|lina|stand|smile" gives side
                // 'l', pilot "lina", pose "stand" and expression "smile".
                String portraitArgs = ScriptCommand.getArgs(command);
                char side = portraitArgs.charAt(0);
                String pilotName = portraitArgs.substring(2, portraitArgs.indexOf('|', 2));
                portraitArgs = portraitArgs.substring(portraitArgs.indexOf('|', 2) + 1);
                String pose = portraitArgs.substring(0, portraitArgs.indexOf('|')), expression = portraitArgs.substring(portraitArgs.indexOf('|') + 1);
                NameFilter previous;
                if(side == 'l')
                    previous = leftPanel;
                else
                    previous = rightPanel;
                NameFilter next;
                if(pilotName.equals("null"))
                    next = null;
                else
                {
                    // The registry was filled while parsing the 'c' lines, so every portrait
                    // exists before playback starts.
                    ListPair portraits = (ListPair)portraitRegistry.get(pilotName);
                    if(side == 'l')
                        next = leftPanel = (NameFilter)ListPair.getSecond(portraits).get(pose);
                    else
                        next = rightPanel = (NameFilter)ListPair.getFirst(portraits).get(pose);
                    // Unless it is "null", the expression name is matched against the face table
                    // filled at load time.
                    if(!expression.equals("null"))
                    	NameFilter.markMatches(next, expression);
                }
                // Disabling the previous portrait before enabling the next keeps a portrait shown
                // when the same one is selected again.
                if(previous != null)
                	NameFilter.getFirst(previous).enabled = false;
                if(next != null)
                {
                	NameFilter.getFirst(next).enabled = true;
                	// A newly placed portrait starts at full brightness; the next text line sets
                	// the overlays by speaking side.
                	NameFilter.getSecond(next).visible = false;
                }
                break;

            case 4:
                // Duration in hex, so "20" means 32; the shake path is the same as type 12's but
                // runs for this time.
                int shakeTime = Integer.parseInt(ScriptCommand.getArgs(command), 16);
                int shakeX = mainSprite.offsetX, shakeY = mainSprite.offsetY;
                short shakeSteps[] = { (short)(shakeX - 3), (short)(shakeY - 3), (short)(shakeX + 3), (short)(shakeY + 3), (short)shakeX, (short)shakeY };
                int shakeTints[] = { 0x800000, 0x800000 };
                effect = new LoopPlayer();
                effect.start(mainSprite, shakeSteps, shakeTints, null, shakeTime, 2, 0, true);
                break;

            case 5:
                // Parsed as a long and cast, so a value with the top bit set does not throw:
                // "ffffffff" becomes -1 and the wait ends on the first tick.
                waitTicks = (int)Long.parseLong(ScriptCommand.getArgs(command), 16);
                break;

            case 6:
                String coords = ScriptCommand.getArgs(command);
                // Arguments are decimal cell coordinates separated by a space, for example "5 3".
                gameMap.cursorX = Short.parseShort(coords.substring(0, coords.indexOf(' ')));
                coords = coords.substring(coords.indexOf(' ') + 1);
                gameMap.cursorY = Short.parseShort(coords);
                // Cells are 16 pixels, so (5, 3) puts the root layer at (80, 48).
                gameMap.rootLayer.setOffset((short)(gameMap.cursorX << 4), (short)(gameMap.cursorY << 4));
                // The camera centres the cell: on a 240x320 screen, (5, 3) gives camera (80 - 120
                // + 8, 48 - 160 + 8) = (-32, -104).
                int cameraX = (gameMap.cursorX << 4) - (ShopGlobals.screenWidth >> 1) + 8;
                int cameraY = (gameMap.cursorY << 4) - (ShopGlobals.screenHeight >> 1) + 8;
                gameMap.mapData.scene.setPosition(cameraX, cameraY);
                break;

            case 7:
                char mode = ScriptCommand.getArgs(command).charAt(0);
                // 'f' shows the scene layer; any other letter hides it.
                sceneRoot.enabled = mode == 'f';
                break;

            case 8:
                // 'f' covers the full screen height with the backdrop and shows
                // ShopGlobals.rootScene; any other letter centres a 228-high strip with the black
                // background on. On a 320-high screen the backdrop and rootNode offsets are -92
                // and 92, against 0 and 46.
                if(ScriptCommand.getArgs(command).charAt(0) == 'f')
                {
                    backdrop.offsetY = (short) (228 - ShopGlobals.screenHeight);
                    backdrop.setSize(ShopGlobals.screenWidth, ShopGlobals.screenHeight);
                    backgroundLayer.enabled = false;
                    ShopGlobals.rootScene.enabled = true;
                    rootNode.offsetY = (short)(ShopGlobals.screenHeight-228);
                } else
                {
                    backdrop.offsetY = 0;
                    backdrop.setSize(ShopGlobals.screenWidth, (short)228);
                    backgroundLayer.enabled = true;
                    ShopGlobals.rootScene.enabled = false;
                    rootNode.offsetY = (short)(ShopGlobals.screenHeight-228>>1);
                }
                break;

            case 10:
                try
                {
                    // Loads the memory scene from /pattern and starts the "memory" track.
                    InputStream patternStream = ShopGlobals.resources.open("/pattern/memory.ssf", (byte)-1);
                    memoryScene = new SceneLoader();
                    memoryScene.load(patternStream, new ResourceReader(ShopGlobals.renderer, ShopGlobals.soundLoader, ShopGlobals.resources, "/pattern"), new EntityReader());
                    patternStream.close();
                    ShopGlobals.musicPlayer.play("memory", -1);
                }
                catch(IOException ignored) { }
                memoryLayer = new FilledRect();
                // A 320x178 panel centred horizontally at y 25; on a 240-wide screen its x is -40.
                memoryLayer.setColorAndSize(0xfffcdeba, 320, 178);
                memoryLayer.addChild(memoryScene.get("root"));
                memoryLayer.setOffset(ShopGlobals.screenWidth-320>>1, 25);
                mainSprite.addChild(memoryLayer);
                memoryFade = new PatternFill();
                memoryFade.setSize((short)320, (short)178);
                // The first fade goes from opaque black to clear over 0x30000; later fade-ins use
                // 0x20000.
                memoryFade.tweenTo(0xff000000, 0, 0x30000);
                memoryLayer.addChild(memoryFade);
                // Scene nodes mem0 to mem4; only mem0 starts enabled.
                memoryCells = new Node[5];
                for(int i = 0; i != 5; i++)
                {
                    memoryCells[i] = memoryScene.get((new StringBuffer()).append("mem").append(i).toString());
                    memoryCells[i].enabled = i == 0;
                }

                memoryPressed = false;
                memoryPhase = 0;
                memoryIndex = 0;
                // The dialog box stays hidden until the sequence ends.
                dialogBox.enabled = false;
                break;

            case 11:
                String moveArgs = ScriptCommand.getArgs(command);
                // Arguments are decimal cell x, cell y, then a hex duration, for example "5 3 20",
                // which glides to (80, 48) over 32.
                gameMap.cursorX = Short.parseShort(moveArgs.substring(0, moveArgs.indexOf(' ')));
                moveArgs = moveArgs.substring(moveArgs.indexOf(' ') + 1);
                gameMap.cursorY = Short.parseShort(moveArgs.substring(0, moveArgs.indexOf(' ')));
                moveArgs = moveArgs.substring(moveArgs.indexOf(' ') + 1);
                int moveTime = (int)Long.parseLong(moveArgs, 16);
                transition = new Interpolator();
                transition.start(gameMap.rootLayer, moveTime, 0, gameMap.cursorX << 4, gameMap.cursorY << 4);
                break;

            case 13:
                String speakerArgs = ScriptCommand.getArgs(command);
                // Arguments read "portrait|tag"; either half given as "null" clears it.
                speakerPortrait = speakerArgs.substring(0, speakerArgs.indexOf('|'));
                speakerTag = speakerArgs.substring(speakerArgs.indexOf('|') + 1);
                if(speakerPortrait.equals("null"))
                    speakerPortrait = null;
                if(speakerTag.equals("null"))
                    speakerTag = null;
                break;

            case 14:
                // "null" is passed to play as a null name.
                if(ScriptCommand.getArgs(command).equals("null"))
                    ScriptCommand.setArgs(command, null);
                ShopGlobals.musicPlayer.play(ScriptCommand.getArgs(command), -1);
                break;
            }
            needsRefresh = false;
        }
        switch(ScriptCommand.getType(command))
        {
        case 1:
            if(lineBlank)
                return true;
            // Key 16 asks the box to skip; update reports when the line is done.
            if(ShopGlobals.inputState.isPressed(16))
                dialogBox.requestSkip(0);
            return dialogBox.update(ticks);
			
        case 9:
            if(ShopGlobals.inputState.isPressed(16))
                dialogBox.requestSkip(0);
            boolean chosen = dialogBox.update(ticks);
            // selectedIndex is only written when the choice completes.
            if(chosen)
                selectedIndex = dialogBox.getSelectedRow();
            return chosen;
			
        case 12:
            // The text box result is ignored; the path alone ends the command, and the shake stops
            // with it.
            boolean done = moveAlongPath(ticks);
            if(done)
                effect = null;
            else
            {
                dialogBox.update(ticks);
                effect.advance(ticks);
            }
            return done;
			
        case 4:
            effect.advance(ticks);
            // Done once the effect stops running by itself after its parsed time.
            done = !effect.isRunning();
            if(done)
                effect = null;
            return done;
			
        case 2:
            return moveAlongPath(ticks);
			
        case 5:
            // With "10" (16) and 5 ticks per call, the wait ends on the fourth call: 11, 6, 1, -4.
            waitTicks -= ticks;
            return waitTicks <= 0;
			
        case 11:
        {
            // Running is checked before advancing, so the command finishes on the call after the
            // interpolator stops.
            boolean moveDone = !transition.isRunning();
            if(moveDone)
                transition = null;
            else
                transition.advance(ticks);
            return moveDone;
        }

        case 10:
        	boolean memoryDone = false;
            // Phase 0 fades in, phase 1 holds and phase 2 fades out and moves to the next memory.
            // These steps use frameTime rather than ticks.
            if(memoryPhase == 0)
            {
                if(memoryFade.advance(ShopGlobals.frameTime))
                {
                    memoryPhase = 1;
                    // Hold time, counted down by frameTime.
                    memoryCountdown = 0x50000;
                }
            } else
            if(memoryPhase == 1)
            {
                boolean fadeOut = false;
                // After an earlier press, a hold ends only on another press; before that, either a
                // timeout or a press ends it.
                if(memoryPressed)
                {
                    if(ShopGlobals.inputState.isPressed(16))
                        fadeOut = true;
                } else
                {
                    memoryCountdown -= ShopGlobals.frameTime;
                    if(memoryCountdown <= 0)
                        fadeOut = true;
                    if(ShopGlobals.inputState.isPressed(16))
                    {
                        fadeOut = true;
                        memoryPressed = true;
                    }
                }
                if(fadeOut)
                {
                    // Fade back to opaque black over 0x30000.
                    memoryFade.tweenTo(0, 0xff000000, 0x30000);
                    memoryPhase = 2;
                }
            } else
            if(memoryPhase == 2)
                if(memoryFade.advance(ShopGlobals.frameTime))
                {
                    int previousIndex = memoryIndex;
                    memoryIndex++;
					
					// Past the last cell the index wraps to 0. The sequence ends there only if a
					// key was pressed during some hold; otherwise it loops back to mem0.
					if(memoryIndex == memoryCells.length)
					{
						memoryDone = memoryPressed;
						memoryIndex = 0;
					}
					
					if(!memoryDone)
					{
                        // Swap the visible cells and fade the next one in, faster than the first
                        // fade.
                        memoryCells[previousIndex].enabled = false;
                        memoryCells[memoryIndex].enabled = true;
                        memoryPhase = 0;
                        memoryFade.tweenTo(0xff000000, 0, 0x20000);
                    }
                }

            if(memoryDone)
            {
				// Stops the music, detaches the memory panel and drops the scene references before
				// showing the dialog box again.
				ShopGlobals.musicPlayer.play(null, 0);
                memoryLayer.unlink();
                memoryLayer = null;
                memoryFade = null;
                memoryCells = null;
                memoryScene = null;
                dialogBox.enabled = true;
            }
            return memoryDone;
			
        // These types do all their work in setup and finish on their first call.
        case 0:
        case 3:
        case 6:
        case 7:
        case 8:
        }
        return true;
    }
	
	/**
	 * Builds a silhouette: every non-zero pixel becomes black at half its alpha, and zero pixels
	 * stay clear. For 0xff336699, the arithmetic shift gives 0xff99b34c and the mask leaves
	 * 0x7f000000.
	 */
	private static Image dimImage(Image img)
	{
		int w = img.getWidth();
		int h = img.getHeight();
		int size = w*h;
		int pixels[] = new int[size];
		img.getRGB(pixels,0,w,0,0,w,h);
		for(int j = 0; j != size; j++)
		{
			int pixel;
			if((pixel = pixels[j]) != 0)
				pixels[j] = pixel>>1 & 0x7f000000;
		}

		return Image.createRGBImage(pixels, w, h, true);
	}

    /**
     * The argument is hex values separated by '|'. The last one is passed as the duration of
     * every tweenTo, and the rest are path points, at least two. For example "ff000000|0|30000"
     * tweens the backdrop from ff000000 to 0 over 30000.
     */
    private void setWaypoints(String s)
    {
        // The number of '|' equals the number of points, since the duration follows the last one;
        // "ff000000|0|30000" has two.
        int pointCount = 0;
        for(int j = 0; j != s.length(); j++)
            if(s.charAt(j) == '|')
                pointCount++;

        waypointArray = new int[pointCount];
        for(int k = 0; k != pointCount; k++)
        {
            waypointArray[k] = (int)Long.parseLong(s.substring(0, s.indexOf('|')), 16);
            s = s.substring(s.indexOf('|') + 1);
        }

        segmentDuration = (int)Long.parseLong(s, 16);
        // Starts the first leg from point 0 to point 1; index 2 is the next target for
        // moveAlongPath.
        backdrop.tweenTo(waypointArray[0], waypointArray[1], segmentDuration);
        waypointIndex = 2;
    }

    /**
     * Advances the current leg and, when it finishes, starts the next one from the backdrop's
     * current colour. Returns true once the leg ending on the last point finishes; with three
     * points that is after the second leg.
     */
    private boolean moveAlongPath(int ticks)
    {
        if(backdrop.advance(ticks))
        {
            if(waypointIndex == waypointArray.length)
            {
                waypointArray = null;
                return true;
            }
            
            backdrop.tweenTo(backdrop.getColor(), waypointArray[waypointIndex++], segmentDuration);
        }
		
        return false;
    }
}
