package unnamed;

import org.calridor.shop.ShopGlobals;

/**
 * Creates the script of the stage selected by the given data and runs
 * it for the caller.
 */
public final class StageController {



    //
    // Members.
    //

    /**
     * Stage running.
     */
    private StageScript level;

    /**
     * Level being run.
     */
    private GameData info;



    //
    // Constructor.
    //

    /**
     * Builds a controller for the stage selected by {@code info}.
     */
    public StageController(GameData info) {

        int id;

        // The save store is flushed before the stage is built, and flushed again in release.
        ShopGlobals.sceneTree.reset();

        this.info = info;

        id = info.stage;

        // A version outside 1..11 leaves level null, and getStageType then throws
        // NullPointerException.
        if (id == 1) {

            level = new MissionScript(info);

        } else if (id == 2) {

            level = new DarkForestStage(info);

        } else if (id == 3) {

            level = new DarkCaveStage(info);

        } else if (id == 4) {

            level = new MilitaryBaseCrossingStage(info);

        } else if (id == 5) {

            level = new InsideFactoryStage(info);

        } else if (id == 6) {

            level = new FactoryStage(info);

        } else if (id == 7) {

            level = new MilitaryBaseStage(info);

        } else if (id == 8) {

            level = new BeachCityStage(info);

        } else if (id == 9) {

            level = new BarrenlandStage(info);

        } else if (id == 10) {

            level = new BanditHideoutStage(info);

        } else if (id == 11) {

            level = new DesertStage(info);

        }

    }



    //
    // Methods.
    //

    /**
     * Processes the stage and returns its status.
     */
    public int getStageType() {

        return level.process();

    }



    /**
     * Clears every unit's status, then resets the shared save store and
     * music player.
     */
    public void release() {

        ListCursor cur;
        ListCursor tail;

        // Every unit in info.units loses its status, not only the units the stage spawned.
        cur = info.units.iterator();
        tail = info.units.endIterator();

        while (!(cur.sharesNode(tail))) {

            ((Unit) cur.value()).status = null;
            cur.moveNext();

        }

        ShopGlobals.sceneTree.reset();
        ShopGlobals.musicPlayer.play(null, 0);

    }



} // StageController
