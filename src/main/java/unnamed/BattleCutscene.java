/*
 * Plays a battle cutscene as a state machine that update() advances one step per call, using
 * ShopGlobals.frameTime as the elapsed time. step() runs run() on a new thread, which builds the
 * letterboxed scene, reads each pilot's dialogue lines, commits the first pose and only then sets
 * ready. The main states follow the attack, an optional guard, the counter and an optional support
 * attack, and the explosions, ending in state 17. States 18, 19 and 20 are helpers that return
 * through returnState, savedState and afterOutState. A new animator and background are staged
 * first, through setAnimator and setBackground, and then swapped in by commitPose.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import org.calridor.shop.ShopGlobals;

public final class BattleCutscene implements Tickable, Runnable {
    /**
     * Root widget for everything this cutscene draws. It is attached to dialogScene in run() and
     * detached in release().
     */
    private Node scene;
    /**
     * Passed to every animator build together with flashFill, so each new animator draws into the
     * same bar and fill.
     */
    private PositionedItem sceneLayer;
    /**
     * Sized 112 tall in run(), which is the height between the pose area's top at the band's +28
     * and the label panel at +140.
     */
    private AnimatedNode flashFill;
    /**
     * Layers currently on screen. Layer 0 hangs under poseTransform, layers 2 and 5 receive the
     * opponent and shadow nodes, and layer 8 holds overlays such as the damage number and support
     * sprite.
     */
    private SceneLayers background;
    /**
     * Staged by setBackground and consumed by commitPose, which clears it again.
     */
    private SceneLayers nextBackground;
    /**
     * The animator ticked on every update() call. commitPose replaces it with activeAnimator.
     */
    private BattleAnimation animator;
    /**
     * Staged through setAnimator and set to null by commitPose. State 18 reads its target
     * position, so 18 must run after a pose load and before the commit. State 20 treats null as a
     * target of 0,0,0.
     */
    private BattleAnimation activeAnimator;
    private BattleState setup;
    private Node poseTransform;
    private BattleStatusPanel statusPanel;
    private DamageNumberDisplay damageNumber;
    /**
     * Working copies of hp and energy taken in state 0. This class changes only these copies,
     * never the setup units.
     */
    private int attackerHp;
    private int attackerEnergy;
    private int defenderHp;
    private int defenderEnergy;
    private int attackSupportHp;
    private int attackSupportEnergy;
    private int defenseSupportHp;
    private int defenseSupportEnergy;
    /**
     * Keeps the bar animation in advanceAnimation to one start per hit.
     */
    private boolean moveStarted;
    /**
     * volatile because run() writes it on its own thread while isFinished() is read from the
     * caller's thread.
     */
    private volatile boolean ready = false;
    private boolean mirrored;
    /**
     * Chosen once in state 0: the state after the main attack, the state after it for the counter,
     * and the state after the counter.
     */
    private byte afterAttackState;
    private byte counterState;
    private byte afterCounterState;
    // opponent position and frame while it moves, 16.16 fixed point
    private int animX;
    private int animY;
    private int animZ;
    /**
     * Where state 18 slides the opponent to, from the staged animator's packed target position.
     */
    private int targetAnimX;
    private int targetAnimY;
    private int targetAnimZ;
    /**
     * Per-axis speeds for state 18, in 16.16 per 65536 of frameTime.
     */
    private int stepX;
    private int stepY;
    private int stepZ;
    /**
     * Background scroll moved by state 18 alongside the opponent. targetScroll and scrollStep work
     * like the position fields.
     */
    private int scroll;
    private int targetScroll;
    private int scrollStep;
    /**
     * State that state 18 returns to once the opponent has arrived.
     */
    private byte returnState;
    /**
     * Script path that the pose loader reads through getScriptName.
     */
    private String scriptName;
    private Unit activePilot;
    private Unit targetPilot;
    /**
     * volatile because markPoseLoaded can be called from the loader thread started in state 19
     * while update() polls it.
     */
    private volatile boolean poseLoaded;
    /**
     * True when state 19 should call commitPose as soon as the load ends. False when the caller
     * commits later or state 20 commits.
     */
    private boolean showLabel;
    /**
     * Side the current actor faces. It negates target x and scroll in states 18 and 20.
     */
    private boolean facingLeft;
    /**
     * Read by the pose loader through isTargetGuarding. Each attack sets it from its reaction
     * being 1 and its damage being non-zero.
     */
    private boolean targetGuarding;
    /**
     * State that state 19 returns to after the pose has loaded.
     */
    private byte savedState;
    /**
     * Terrain for the next pose. setBackground compares it with backgroundId.
     */
    private byte nextBackgroundId;
    // outgoing and incoming mech positions, 16.16 fixed point
    private int outX;
    private int outY;
    private int outZ;
    private int mechPosX;
    private int mechPosY;
    private int mechPosZ;
    /**
     * Speeds for state 20, found as target minus start divided by 65536, the same way as state 18.
     */
    private int outStepX;
    private int outStepY;
    private int outStepZ;
    private int mechStepX;
    private int mechStepY;
    private int mechStepZ;
    private int outTargetX;
    private int outTargetY;
    private int outVelX;
    private int mechTargetX;
    private int mechTargetY;
    private int mechTargetZ;
    /**
     * Countdown in the same units that update() passes to the animators as
     * ShopGlobals.frameTime. It starts at 65536, which is 1.0 in 16.16.
     */
    private int holdTimer;
    /**
     * State that state 20 returns to when the incoming mech reaches its x target.
     */
    private byte afterOutState;
    /**
     * Guard marker created in state 2. commitPose re-adds it to each new layer 8, and states 16
     * and 20 unlink it.
     */
    private PingPongSprite supportSprite;
    private Interpolator supportSpriteMover;
    /**
     * Set when a pose was loaded without committing. The next pass of the calling state commits
     * once and clears it.
     */
    private boolean commitPending;
    /**
     * Marks the pass right after state 19 returns. That pass sends the flow on to state 18 or 20
     * before the final branch runs.
     */
    private boolean poseChanging;
    private DialogBox labelPanel;
    /**
     * Dialogue lines for each role, filled by loadPilotScript. updateLabels picks one of them at
     * random from whichever list is in currentLines.
     */
    private ChainList attackerAttackLines;
    private ChainList attackerHitLines;
    private ChainList attackerDeathLines;
    private ChainList defenderAttackLines;
    private ChainList defenderHitLines;
    private ChainList defenderDeathLines;
    private ChainList defenseSupportHitLines;
    private ChainList defenseSupportDeathLines;
    private ChainList attackSupportAttackLines;
    /**
     * Sub-step of state 16: 0 waits for the hand-over scene, 1 waits for the attacker's default
     * pose scene.
     */
    private byte phase;
    /**
     * True on the first call in a state. Each state clears it after its entry work and sets it
     * when it hands over to the next state.
     */
    private boolean stateEntered;
    /**
     * Entry flag for the helper states 18, 19 and 20, kept apart from stateEntered so that the
     * calling state's flag survives the detour.
     */
    private boolean stateNeedsInit;
    /**
     * Once true it is never cleared by update(), so every later call returns true.
     */
    private boolean done;
    /**
     * Tells advanceAnimation which hit to apply.
     */
    private byte movePhase;
    /**
     * Id of the layers built last. -1 makes the first setBackground call build new layers, unless
     * that call also passes -1.
     */
    private byte backgroundId;
    private byte state;
    /**
     * List that updateLabels draws from. null clears the label panel.
     */
    private ChainList currentLines;

    /**
     * Only stores setup and fixes mirrored. All scene building waits for run(), so nothing is
     * drawn until step() is called.
     */
    public BattleCutscene(BattleState setup) {
        this.setup=setup;
        backgroundId=-1;
        // mirrored is fixed for the whole scene from the attacker's side. facingLeft changes to
        // follow whichever side is acting.
        mirrored=(setup.attacker.status.side != 0);
    }

    /**
     * Builds the scene off the caller's thread. ready is written last, so isFinished() turns true
     * only after statusPanel, animator and background exist, and update() needs all three.
     */
    public final void run () {
        // The instance is discarded, so only what its construction does matters. release() later
        // clears DamageNumberDisplay's static sprite fields.
        new DamageNumberDisplay();
        sceneLayer=new BarDrawer(ShopGlobals.screenWidth, (short)60);
        flashFill=new PatternFill();
        flashFill.setSize(ShopGlobals.screenWidth, (short)112);
        // Hides scene-tree nodes 0 to 7 for the cutscene. release() re-enables nodes 0 to 9.
        for (int i=0; i!=8; i++) {
            ShopGlobals.sceneTree.getNode(i).enabled=false;
        }
        ShopGlobals.cursorScene.enabled=ShopGlobals.labelScene.enabled=true;
        scene=new EmptyWidget();
        ShopGlobals.dialogScene.addChild(this.scene);
        // Centers a 190-pixel band, because - binds tighter than >>. With a 320-high screen,
        // (320-190)>>1 gives 65.
        int yOffset=ShopGlobals.screenHeight-190>>1;
        poseTransform=new EmptyWidget();
        // The pose area starts 28 below the band top, under the status panel that sits at the band
        // top.
        this.poseTransform.setOffset(0, yOffset+28);
        this.scene.addChild(this.poseTransform);
        FilledRect rect;
        (rect=new FilledRect()).setColorAndSize(-16777216, ShopGlobals.screenWidth, yOffset);
        this.scene.addChild(rect);
        (rect=new FilledRect()).setColorAndSize(-16777216, 4, 28);
        rect.setOffset(0, yOffset);
        this.scene.addChild(rect);
        (rect=new FilledRect()).setColorAndSize(-16777216, 4, 28);
        rect.setOffset(ShopGlobals.screenWidth-4, yOffset);
        this.scene.addChild(rect);
        (rect=new FilledRect()).setColorAndSize(-16777216, 4, 4);
        rect.setOffset(0, yOffset+140);
        this.scene.addChild(rect);
        (rect=new FilledRect()).setColorAndSize(-16777216, 4, 4);
        rect.setOffset(ShopGlobals.screenWidth-4, yOffset+140);
        this.scene.addChild(rect);
        (rect=new FilledRect()).setColorAndSize(-16777216, 4, 4);
        rect.setOffset(0, yOffset+186);
        this.scene.addChild(rect);
        (rect=new FilledRect()).setColorAndSize(-16777216, 4, 4);
        rect.setOffset(ShopGlobals.screenWidth-4, yOffset+186);
        this.scene.addChild(rect);
        (rect=new FilledRect()).setColorAndSize(-16777216, ShopGlobals.screenWidth, ShopGlobals.screenHeight-yOffset-190);
        rect.setOffset(0, yOffset+190);
        this.scene.addChild(rect);
        // Spans rows +140 to +190 of the band, ending exactly at its bottom edge.
        this.labelPanel=new DialogBox(ShopGlobals.screenWidth, 50);
        this.labelPanel.setOffset(0, yOffset+140);
        this.scene.addChild(this.labelPanel);
        // All nine lists exist even when the guard or supporter is absent, so later states can put
        // any of them into currentLines without a null check.
        this.attackerAttackLines=new ChainList();
        this.attackerHitLines=new ChainList();
        this.attackerDeathLines=new ChainList();
        this.defenderAttackLines=new ChainList();
        this.defenderHitLines=new ChainList();
        this.defenderDeathLines=new ChainList();
        this.defenseSupportHitLines=new ChainList();
        this.defenseSupportDeathLines=new ChainList();
        this.attackSupportAttackLines=new ChainList();
        // Each pilot file holds three sections, each ending in "end". A null list skips its
        // section, and the supporter reads only the first one.
        this.loadPilotScript(setup.attacker, this.attackerAttackLines, this.attackerHitLines, this.attackerDeathLines);
        this.loadPilotScript(setup.defender, this.defenderAttackLines, this.defenderHitLines, this.defenderDeathLines);
        if (setup.guard != null) {
            this.loadPilotScript(setup.guard, null, this.defenseSupportHitLines, this.defenseSupportDeathLines);
        }
        if (setup.supporter != null) {
            this.loadPilotScript(setup.supporter, this.attackSupportAttackLines, null, null);
        }
        // mirrored lets the panel lay out the bars from the attacker's side.
        this.statusPanel=new BattleStatusPanel(mirrored);
        this.statusPanel.setOffset(0, yOffset);
        this.scene.addChild(this.statusPanel);
        // The first pose is built on the attacker's terrain. States 3 and 13 switch to the
        // defender's terrain, and state 8 switches back.
        this.nextBackgroundId=setup.attackerTerrain;
        this.facingLeft=mirrored;
        this.activePilot=setup.attacker;
        this.targetPilot=setup.defender;
        // The defender is shown guarding only when its reaction is 1 and the attack does damage.
        this.targetGuarding=(setup.attackReaction==1 && setup.attackDamage!=0);
        this.scriptName=Database.getWeapon(setup.attackWeapon.kind).attackScript;
        this.currentLines=this.attackerAttackLines;
        // Runs synchronously on this thread, unlike state 19, which starts it on its own thread.
        // The commit that follows swaps in activeAnimator and nextBackground, so both must be
        // staged by then.
        new MechPoseLoader(this).run();
        this.commitPose();
        // Picks the opening line from attackerAttackLines, which was put into currentLines just
        // above.
        this.updateLabels();
        // Asks the VM to collect the garbage left from loading before the cutscene starts.
        Runtime.getRuntime().gc();
        this.state=0;
        this.stateEntered=true;
        this.done=false;
        // Kept off until state 0 fills the bars and turns it back on.
        ShopGlobals.dialogScene.enabled=false;
        // Music falls back to the defender's track when the attacker has none. Nothing plays when
        // neither name is known.
        String track=musicTrackFor(this.setup.attacker.pilot);
        if (track==null) {
            track=musicTrackFor(this.setup.defender.pilot);
        }
        if (track!=null) {
            ShopGlobals.musicPlayer.play(track);
        }
        ready=true;
    }

    /**
     * Returns at once. update() must wait until isFinished() is true, because it reads fields that
     * run() creates.
     */
    public final void step() {
        new Thread(this).start();
    }

    /**
     * Reports that setup has finished, not that the cutscene has ended. update()'s return value
     * reports the end.
     */
    public final boolean isFinished() {
        return ready;
    }

    /**
     * Returns true once done is set, either by state 17 or by input 16 at any point. Most states
     * tick the animator on every pass, so the scene keeps moving while they wait.
     */
    public final boolean update() {
        switch (this.state) {
        // state 0: read unit stats and pick the follow-up states
        case 0:
            this.attackerHp=setup.attacker.hp;
            this.attackerEnergy=setup.attacker.energy;
            this.defenderHp=setup.defender.hp;
            this.defenderEnergy=setup.defender.energy;
            if (setup.supporter != null) {
                this.attackSupportHp=setup.supporter.hp;
                this.attackSupportEnergy=setup.supporter.energy;
            }
            if (setup.guard != null) {
                this.defenseSupportHp=setup.guard.hp;
                this.defenseSupportEnergy=setup.guard.energy;
            }
            // Fills the bars instantly. The animateValues calls that follow move them from these
            // values.
            this.statusPanel.showValues(
                  attackerHp, this.setup.attacker.getMaxHp(), this.attackerEnergy, this.setup.attacker.getMaxEnergy(), 
                  this.defenderHp, this.setup.defender.getMaxHp(), this.defenderEnergy, this.setup.defender.getMaxEnergy(), 
                  this.mirrored);
            ShopGlobals.dialogScene.enabled=true;
            // counterState is 7 with a counter weapon, otherwise 16 with a supporter, otherwise the end
            // state 17. afterAttackState is 6 only when a guard exists. That path always
            // passes through state 2, the only place supportSprite is created, for state 6 to read.
            if (setup.counterWeapon == null) {
                if (setup.supporter == null) {
                    this.counterState=17;
                } else {
                    this.counterState=16;
                }
            } else {
                this.counterState=7;
            }
            if (setup.guard != null) {
                this.afterAttackState=6;
            } else {
                this.afterAttackState=this.counterState;
            }
            // With a supporter, the counter ends in state 11 directly. With no counter weapon,
            // counterState 16 rebuilds the scene first and then also reaches 11.
            if (setup.supporter == null) {
                this.afterCounterState=17;
            } else {
                this.afterCounterState=11;
            }
            // Same fallback as in run(), called here with an extra -1 argument.
            String track=musicTrackFor(setup.attacker.pilot);
            if (track==null) {
                track=musicTrackFor(setup.defender.pilot);
            }
            if (track != null) {
                ShopGlobals.musicPlayer.play(track, -1);
            }
            this.state=1;
            this.stateEntered=true;
            break;
        // state 1: spend the attacker's energy and wait for the opening animation
        case 1:
            if (this.stateEntered) {
                // The attacker's energy drops by its weapon's energy cost before the bars animate.
                this.attackerEnergy-=Database.getWeapon(this.setup.attackWeapon.kind).energyCost;
                this.statusPanel.animateValues(this.attackerHp, this.attackerEnergy, defenderHp, defenderEnergy);
                // 65536 is one whole unit of frameTime. With frameTime 16384 per call, the hold
                // lasts 4 calls.
                this.holdTimer=65536;
                this.stateEntered=false;
            }
            if (this.holdTimer<=0) {
                // && short-circuits, so the animator is not ticked until labelPanel.update returns
                // true.
                if (this.labelPanel.update(ShopGlobals.frameTime) && this.animator.tick(ShopGlobals.frameTime)) {
                    // With a guard, state 2 swaps the target to the guard before the attack script
                    // plays.
                    if (this.setup.guard == null) {
                        this.state=3;
                    } else {
                        this.state=2;
                    }
                    this.stateEntered=true;
                }
            } else {
                this.holdTimer-=ShopGlobals.frameTime;
            }
            break;
        // state 2: target has support mech so show it
        case 2:
            this.currentLines=null;
            // The pose loaded in state 3 reads targetPilot and targetGuarding, so the guard is
            // shown and always as guarding.
            this.targetPilot=this.setup.guard;
            this.targetGuarding=true;
            // The right-hand bars now track the guard's hp and energy, not the defender's.
            this.statusPanel.showValues(attackerHp, this.setup.attacker.getMaxHp(), this.attackerEnergy, 
                  this.setup.attacker.getMaxEnergy(), 
                  this.defenseSupportHp, this.setup.guard.getMaxHp(), this.defenseSupportEnergy, 
                  this.setup.guard.getMaxEnergy(), this.mirrored);
            try {
                // On a load failure the catch leaves supportSprite null and the sequence continues.
                final TextEntity sheet=ShopGlobals.renderer.openPath("/img/other/defsupport.png", null);
                Tile[] frames=ShopGlobals.renderer.createImageSet(sheet, 61, 12, null);
                this.supportSprite=new PingPongSprite(frames);
                this.supportSprite.setPlayMode(5, 0, 1, 200, 8);
                // The left edge is held at -160 at most. For a 240-wide screen, max(-160,-120) is
                // -120, which puts the sprite at x -117.
                int left=Math.max(-160,-ShopGlobals.screenWidth/2);
                // The sprite is not attached here. State 3's pose commit adds it to the new layer
                // 8.
                this.supportSprite.setOffset(3+left, 95);
            } catch (IOException ioe) {
            }
            this.state=3;
            this.stateEntered=true;
            break;
        // state 3: play the attack or miss script
        case 3:
            if (this.stateEntered) {
                // A non-zero damage picks the hit script, and zero picks the miss script.
                if (this.setup.attackDamage!=0) {
                    this.scriptName=Database.getWeapon(this.setup.attackWeapon.kind).hitScript;
                } else {
                    this.scriptName=Database.getWeapon(this.setup.attackWeapon.kind).missScript;
                }
                // The death lines are used when the hit reaches the defender's hp and the hit lines
                // otherwise. With a guard, the guard's hp decides.
                if (this.setup.guard == null) {
                    if (this.setup.attackDamage>=this.defenderHp) {
                        this.currentLines=this.defenderDeathLines;
                    } else {
                        this.currentLines=this.defenderHitLines;
                    }
                } else {
                    if (this.setup.attackDamage>=this.defenseSupportHp) {
                        this.currentLines=this.defenseSupportDeathLines;
                    } else {
                        this.currentLines=this.defenseSupportHitLines;
                    }
                }
                // The attack script plays on the defender's terrain.
                this.nextBackgroundId=this.setup.defenderTerrain;
                // State 19 returns to state 3 with stateEntered false, so the wait branch below
                // runs.
                this.savedState=this.state;
                // The pose is committed as soon as it loads, because no slide comes between.
                this.showLabel=true;
                this.state=19;
                this.stateNeedsInit=true;
                this.stateEntered=false;
                // Keeps the old scene moving on the frame of the switch.
                this.animator.tick(ShopGlobals.frameTime);
            } else {
                // On a hit, the label is not awaited here because advanceAnimation waits for it.
                // On a miss, the animator and the label must both finish.
                if (this.animator.tick(ShopGlobals.frameTime)
                      && (this.setup.attackDamage!=0 || this.labelPanel.update(ShopGlobals.frameTime))) {
                    // A miss skips the damage state entirely.
                    if (this.setup.attackDamage==0) {
                        this.state=this.afterAttackState;
                    } else {
                        this.state=4;
                    }
                    this.stateEntered=true;
                }
            }
            break;
        // state 4: apply the attack damage
        case 4:
            // Hit 0: the main attack, on the guard when there is one.
            this.movePhase=0;
            if (this.advanceAnimation()) {
                // Goes to the explosion when the defender's hp, or the guard's hp if a guard is
                // present, has reached 0.
                if (this.defenderHp == 0 || (this.defenseSupportHp == 0 && this.setup.guard != null)) {
                    // The slide in state 18 comes first, then state 5 starts with stateEntered
                    // true.
                    this.returnState=5;
                    this.state=18;
                } else {
                    this.state=this.afterAttackState;
                }
                this.stateEntered=true;
            }
            break;
        // state 5: the defender explodes
        case 5:
            // Loads the explosion pose without committing. The next pass slides the opponent, and
            // the pass after that commits.
            if (this.stateEntered) {
                this.scriptName="/mech/explosion.baf";
                this.savedState=this.state;
                this.state=19;
                this.stateNeedsInit=true;
                this.showLabel=false;
                this.poseChanging=true;
                this.commitPending=true;
                this.stateEntered=false;
                this.animator.tick(ShopGlobals.frameTime);
            } else if (this.poseChanging) {
                // State 18 reads the staged animator's target, which works only because commitPose
                // has not yet cleared it.
                this.returnState=this.state;
                this.state=18;
                this.stateNeedsInit=true;
                this.poseChanging=false;
                this.animator.tick(ShopGlobals.frameTime);
            } else {
                if (this.commitPending) {
                    // The pose was loaded with showLabel false, so state 19 did not commit it.
                    // commitPending makes sure it is committed exactly once.
                    this.commitPose();
                    this.commitPending=false;
                }
                if (this.animator.tick(ShopGlobals.frameTime)) {
                    // With a guard, the explosion was the guard's, so the flow goes on to state 6
                    // and the counter.
                    if (this.setup.guard == null) {
                        this.state=17;
                    } else {
                        this.state=this.afterAttackState;
                    }
                    this.stateEntered=true;
                }
            }
            break;
        // state 6: switch sides for the counterattack
        case 6:
            // Sides swap here: the defender acts against the attacker, and the bars are
            // re-targeted with !mirrored.
            if (this.stateEntered) {
                if (this.setup.counterWeapon == null) {
                    this.scriptName="/mech/donothing.baf";
                    this.currentLines=null;
                } else {
                    this.scriptName=Database.getWeapon(this.setup.counterWeapon.kind).attackScript;
                    this.currentLines=this.defenderAttackLines;
                }
                this.activePilot=this.setup.defender;
                this.targetPilot=this.setup.attacker;
                this.targetGuarding=false;
                this.savedState=this.state;
                // The defender acts, so facing flips to the side opposite the attacker's.
                this.facingLeft=!this.mirrored;
                this.state=19;
                this.stateNeedsInit=true;
                // State 20 commits the pose itself, so neither showLabel nor commitPending is set.
                this.showLabel=false;
                this.poseChanging=true;
                this.statusPanel.showValues(this.defenderHp, this.setup.defender.getMaxHp(), this.defenderEnergy, 
                      this.setup.defender.getMaxEnergy(), this.attackerHp, this.setup.attacker.getMaxHp(), this.attackerEnergy, 
                      this.setup.attacker.getMaxEnergy(), !this.mirrored);
                this.stateEntered=false;
            } else if (this.poseChanging) {
                // State 20 slides the old opponent off and the defender in, then returns here with
                // poseChanging false.
                this.afterOutState=this.state;
                this.state=20;
                this.stateNeedsInit=true;
                this.poseChanging=false;
                // Starts moving the state-2 support sprite 64 to the left. State 20 drives this and
                // destroys the sprite when it ends.
                short x=(short)(this.supportSprite.offsetX-64);
                this.supportSpriteMover=new Interpolator();
                this.supportSpriteMover.start(this.supportSprite, 4915200, 0, x, this.supportSprite.offsetY);
            } else {
                // Reached after state 20 returns; hands over to counterState.
                this.state=this.counterState;
                this.stateEntered=true;
            }
            // Ticked on all three passes, including the one that hands over to state 20.
            this.animator.tick(ShopGlobals.frameTime);
            break;
        // state 7: the counterattack begins
        case 7:
            // With a guard, state 6 has already swapped sides, so this only waits for the
            // label panel and the animator.
            if (this.setup.guard != null) {
                // && short-circuits, so the animator waits for the label panel.
                if (this.labelPanel.update(ShopGlobals.frameTime) && this.animator.tick(ShopGlobals.frameTime)) {
                    this.state=8;
                    this.stateEntered=true;
                }
            } else {
                // The same three passes as an explosion: load the pose, slide through state 18,
                // then commit once.
                if (this.stateEntered) {
                    this.scriptName=Database.getWeapon(this.setup.counterWeapon.kind).attackScript;
                    this.currentLines=this.defenderAttackLines;
                    this.facingLeft=!this.mirrored;
                    this.activePilot=this.setup.defender;
                    this.targetPilot=this.setup.attacker;
                    this.targetGuarding=false;
                    this.savedState=this.state;
                    this.state=19;
                    this.stateNeedsInit=true;
                    this.showLabel=false;
                    this.poseChanging=true;
                    this.commitPending=true;
                    this.statusPanel.showValues(this.defenderHp, this.setup.defender.getMaxHp(), this.defenderEnergy, 
                          this.setup.defender.getMaxEnergy(), this.attackerHp, this.setup.attacker.getMaxHp(), this.attackerEnergy, 
                          this.setup.attacker.getMaxEnergy(), !this.mirrored);
                    this.stateEntered=false;
                    this.animator.tick(ShopGlobals.frameTime);
                } else if (this.poseChanging) {
                    this.returnState=this.state;
                    this.state=18;
                    this.stateNeedsInit=true;
                    this.poseChanging=false;
                    this.animator.tick(ShopGlobals.frameTime);
                } else {
                    if (this.commitPending) {
                        this.commitPose();
                        // The counter weapon's energy cost is applied after the pose commit. The bars
                        // list the defender first because the sides are swapped.
                        this.defenderEnergy-=Database.getWeapon(this.setup.counterWeapon.kind).energyCost;
                        this.statusPanel.animateValues(this.defenderHp, this.defenderEnergy, this.attackerHp, this.attackerEnergy);
                        this.commitPending=false;
                    }
                    if (labelPanel.update(ShopGlobals.frameTime) && this.animator.tick(ShopGlobals.frameTime)) {
                        this.state=8;
                        this.stateEntered=true;
                    }
                }
            }
            break;
        // state 8: play the counterattack script
        case 8:
            if (this.stateEntered) {
                // counterDamage is the counter's damage. The death lines are used when it reaches the
                // attacker's hp.
                if (this.setup.counterDamage != 0) {
                    this.scriptName=Database.getWeapon(this.setup.counterWeapon.kind).hitScript;
                } else {
                    this.scriptName=Database.getWeapon(this.setup.counterWeapon.kind).missScript;
                }
                // The attacker is shown guarding only when the counter's reaction is 1 and the
                // counter does damage.
                this.targetGuarding=(this.setup.counterReaction==1 && this.setup.counterDamage != 0);
                if (this.setup.counterDamage>=this.attackerHp) {
                    this.currentLines=this.attackerDeathLines;
                } else {
                    this.currentLines=this.attackerHitLines;
                }
                // The counter plays on the attacker's terrain.
                this.nextBackgroundId=this.setup.attackerTerrain;
                this.savedState=this.state;
                this.showLabel=true;
                this.state=19;
                this.stateNeedsInit=true;
                this.stateEntered=false;
                this.animator.tick(ShopGlobals.frameTime);
            } else {
                if (this.animator.tick(ShopGlobals.frameTime)
                      && (this.setup.counterDamage!=0 || this.labelPanel.update(ShopGlobals.frameTime))) {
                    // A missed counter goes straight to afterCounterState: 11 with a supporter, 17
                    // without.
                    if (this.setup.counterDamage == 0) {
                        this.state=this.afterCounterState;
                    } else {
                        this.state=9;
                    }
                    this.stateEntered=true;
                }
            }
            break;
        // state 9: apply the counterattack damage
        case 9:
            // Hit 1: the counter's damage on the attacker.
            this.movePhase=1;
            if (this.advanceAnimation()) {
                // Unlike states 4 and 14, this goes straight to the explosion without a slide
                // through state 18.
                if (this.attackerHp == 0) {
                    this.state=10;
                } else {
                    this.state=this.afterCounterState;
                }
                this.stateEntered=true;
            }
            break;
        // state 10: the attacker explodes
        case 10:
            if (this.stateEntered) {
                this.scriptName="/mech/explosion.baf";
                // Uses the same lines as a counter that reaches the attacker's hp.
                this.currentLines=this.attackerDeathLines;
                this.savedState=this.state;
                this.state=19;
                this.stateNeedsInit=true;
                this.showLabel=false;
                this.poseChanging=true;
                this.commitPending=true;
                this.stateEntered=false;
                this.animator.tick(ShopGlobals.frameTime);
            } else if (this.poseChanging) {
                this.returnState=this.state;
                this.state=18;
                this.stateNeedsInit=true;
                this.poseChanging=false;
                this.animator.tick(ShopGlobals.frameTime);
            } else {
                if (this.commitPending) {
                    this.commitPose();
                    this.commitPending=false;
                }
                // The attacker's explosion always ends the cutscene.
                if (this.animator.tick(ShopGlobals.frameTime)) {
                    this.state=17;
                    this.stateEntered=true;
                }
            }
            break;
        // state 11: the support unit comes in
        case 11:
            if (this.stateEntered) {
                // The supporter acts against the defender. It enters through state 20 while
                // the outgoing opponent slides off.
                this.scriptName=Database.getWeapon(this.setup.supportWeapon.kind).attackScript;
                this.currentLines=this.attackSupportAttackLines;
                this.activePilot=this.setup.supporter;
                this.targetPilot=this.setup.defender;
                this.targetGuarding=false;
                this.savedState=this.state;
                // The supporter fights from the attacker's side, so facing returns to mirrored.
                this.facingLeft=this.mirrored;
                this.state=19;
                this.stateNeedsInit=true;
                this.showLabel=false;
                this.poseChanging=true;
                this.statusPanel.showValues(attackSupportHp, this.setup.supporter.getMaxHp(), this.attackSupportEnergy, 
                      this.setup.supporter.getMaxEnergy(), this.defenderHp, this.setup.defender.getMaxHp(), this.defenderEnergy, 
                      this.setup.defender.getMaxEnergy(), this.mirrored);
                this.stateEntered=false;
                this.animator.tick(ShopGlobals.frameTime);
            } else {
                if (this.poseChanging) {
                    this.afterOutState=this.state;
                    this.state=20;
                    this.stateNeedsInit=true;
                    this.poseChanging=false;
                    this.animator.tick(ShopGlobals.frameTime);
                } else {
                    // Reached when state 20 returns with poseChanging false.
                    this.state=12;
                    this.stateEntered=true;
                }
            }
            break;
        // state 12: spend the support unit's energy
        case 12:
            if (this.stateEntered) {
                // Here the bars are set instantly with showValues, while the other energy costs go
                // through animateValues.
                this.attackSupportEnergy-=Database.getWeapon(this.setup.supportWeapon.kind).energyCost;
                this.statusPanel.showValues(this.attackSupportHp, this.setup.supporter.getMaxHp(), this.attackSupportEnergy, 
                      this.setup.supporter.getMaxEnergy(), this.defenderHp, this.setup.defender.getMaxHp(), this.defenderEnergy, 
                      this.setup.defender.getMaxEnergy(), this.mirrored);
                this.stateEntered=false;
            }
            // && short-circuits, so the animator waits for the label panel.
            if (this.labelPanel.update(ShopGlobals.frameTime) && this.animator.tick(ShopGlobals.frameTime)) {
                this.state=13;
                this.stateEntered=true;
            }
            break;
        // state 13: play the support attack script
        case 13:
            if (this.stateEntered) {
                if (this.setup.supportDamage != 0) {
                    this.scriptName=Database.getWeapon(this.setup.supportWeapon.kind).hitScript;
                } else {
                    this.scriptName=Database.getWeapon(this.setup.supportWeapon.kind).missScript;
                }
                // The defender is shown guarding only when the support attack's reaction is 1 and
                // it does damage.
                this.targetGuarding=(this.setup.supportReaction==1 && this.setup.supportDamage != 0);
                // Compared with the defender's hp, which states 4 and 9 leave unchanged when a
                // guard took the main attack.
                if (this.setup.supportDamage>=this.defenderHp) {
                    this.currentLines=this.defenderDeathLines;
                } else {
                    this.currentLines=this.defenderHitLines;
                }
                this.nextBackgroundId=this.setup.defenderTerrain;
                this.savedState=state;
                this.showLabel=true;
                this.state=19;
                this.stateNeedsInit=true;
                this.stateEntered=false;
                this.animator.tick(ShopGlobals.frameTime);
            } else {
                if (this.animator.tick(ShopGlobals.frameTime)
                      && (this.setup.supportDamage!=0 || this.labelPanel.update(ShopGlobals.frameTime))) {
                    if (this.setup.supportDamage == 0) {
                        // A missed support attack ends the cutscene.
                        this.state=17;
                    } else {
                        this.state=14;
                    }
                    this.stateEntered=true;
                }
            }
            break;
        // state 14: apply the support attack damage
        case 14:
            // Hit 2: the support attack's damage on the defender.
            this.movePhase=2;
            if (this.advanceAnimation()) {
                if (this.defenderHp == 0) {
                    this.state=15;
                } else {
                    this.state=17;
                }
                this.stateEntered=true;
            }
            break;
        // state 15: the defender explodes
        case 15:
            if (this.stateEntered) {
                this.scriptName="/mech/explosion.baf";
                this.currentLines=this.defenderDeathLines;
                this.savedState=this.state;
                this.state=19;
                this.stateNeedsInit=true;
                this.showLabel=false;
                this.poseChanging=true;
                this.commitPending=true;
                this.stateEntered=false;
                this.animator.tick(ShopGlobals.frameTime);
            } else if (this.poseChanging) {
                this.returnState=this.state;
                this.state=18;
                this.stateNeedsInit=true;
                this.poseChanging=false;
                this.animator.tick(ShopGlobals.frameTime);
            } else {
                if (this.commitPending) {
                    this.commitPose();
                    this.commitPending=false;
                }
                // The label advances on each pass, but only the animator decides when the cutscene
                // ends.
                this.labelPanel.update(ShopGlobals.frameTime);
                if (this.animator.tick(ShopGlobals.frameTime)) {
                    this.state=17;
                    this.stateEntered=true;
                }
            }
            break;
        // state 16: move the opponent models into a new scene before the support attack
        case 16:
            if (this.stateEntered) {
                // Keeps the current opponent group so its nodes and offsets can move into a fresh
                // animator.
                final LayoutGroup op=this.animator.getSceneGraph().getEntry("opponent");
                // The new animator faces the other way from the current actor.
                this.animator=new BattleAnimation(ShopGlobals.renderer, ShopGlobals.soundLoader, ShopGlobals.resources, !this.facingLeft);
                this.animator.build(this.background, this.sceneLayer, this.flashFill);
                ScenarioLoader tree=this.animator.getSceneGraph();
                tree.addEntry("opponent");
                LayoutGroup box=tree.getEntry("opponent");
                box.put(op.get("opponent"), "opponent");
                box.put(op.get("oppshadow"), "oppshadow");
                box.offsetX=op.offsetX;
                box.offsetY=op.offsetY;
                box.offsetZ=op.offsetZ;
                ChainList records=tree.getTiles();
                ByteRecord curtainRecord=new ByteRecord();
                IntValue waitRecord=new IntValue();
                Vec3Record scrollRecord=new Vec3Record();
                // The three records are appended after the copied entries: a scroll of -196608 (-3
                // × 65536) on x and y, a curtain value of 0 and a wait of 98304 (1.5 × 65536).
                curtainRecord.value=0;
                waitRecord.value=98304;
                scrollRecord.x=-196608;
                scrollRecord.y=-196608;
                records.addLast(scrollRecord);
                records.addLast(curtainRecord);
                records.addLast(waitRecord);
                this.animator.build(this.background, this.sceneLayer, this.flashFill);
                Node anchor=op.get("opponent").node;
                Node anchor2=op.get("oppshadow").node;
                // Each node is unlinked before being added to the new layers 2 and 5, so it has
                // one parent only.
                anchor.unlink();
                anchor2.unlink();
                this.background.getLayer((byte)2).addChild(anchor);
                this.background.getLayer((byte)5).addChild(anchor2);
                this.phase=0;
                // The bars switch to the supporter against the defender before the supporter
                // appears.
                this.statusPanel.showValues(attackSupportHp, this.setup.supporter.getMaxHp(), this.attackSupportEnergy, 
                      this.setup.supporter.getMaxEnergy(), this.defenderHp, this.setup.defender.getMaxHp(), this.defenderEnergy, 
                      this.setup.defender.getMaxEnergy(), this.mirrored);
                this.stateEntered=false;
            }
            // Phase 0 waits for the hand-over scene, then builds a second one from the attacker's
            // default pose. Phase 1 waits for that scene and moves on to state 11.
            if (this.phase==0) {
                if (this.animator.tick(ShopGlobals.frameTime)) {
                    this.animator=new BattleAnimation(ShopGlobals.renderer, ShopGlobals.soundLoader, ShopGlobals.resources, !this.facingLeft);
                    this.animator.build(this.background, this.sceneLayer, this.flashFill);
                    ScenarioLoader tree=this.animator.getSceneGraph();
                    try {
                        // If the default pose fails to load, the scene is built without it and the
                        // sequence goes on.
                        tree.loadScenario("/mech/"+this.setup.attacker.forms[this.setup.attacker.activeIndex].title+"/defaultpose.ssf", null, null, this.mirrored);
                    } catch (IOException ioe) {
                    }
                    tree.addEntry("opponent");
                    LayoutGroup op=tree.getEntry("opponent");
                    this.animator.addShadowEntry("opponent", "opponent");
                    this.animator.addShadowEntry("opponent", "oppshadow");
                    // 103 is the same y that state 20 uses as the outgoing mech's target, so the
                    // hand-over starts from that height.
                    op.offsetY=103;
                    ChainList records=tree.getTiles();
                    ByteRecord curtainRecord=new ByteRecord();
                    IntValue waitRecord=new IntValue();
                    Vec3Record scrollRecord=new Vec3Record();
                    // Mirrors the first scene: curtain 1 and a scroll of +196608 on x and y.
                    curtainRecord.value=1;
                    waitRecord.value=98304;
                    scrollRecord.x=196608;
                    scrollRecord.y=196608;
                    records.addLast(scrollRecord);
                    records.addLast(curtainRecord);
                    records.addLast(waitRecord);
                    this.animator.build(this.background, this.sceneLayer, this.flashFill);
                    Node anchor=op.get("opponent").node;
                    Node anchor2=op.get("oppshadow").node;
                    anchor.unlink();
                    anchor2.unlink();
                    this.background.getLayer((byte)2).addChild(anchor);
                    this.background.getLayer((byte)5).addChild(anchor2);
                    this.phase=1;
                }
            } else if (this.phase==1 && this.animator.tick(ShopGlobals.frameTime)) {
                this.state=11;
                this.stateEntered=true;
                // The state-2 support sprite is destroyed once the supporter takes over.
                if (this.supportSprite != null) {
                    this.supportSprite.unlink();
                    this.supportSprite=null;
                }
            }
            break;
        // state 17: done
        case 17:
            // Keeps the final animation ticking while the caller reacts to done.
            this.animator.tick(ShopGlobals.frameTime);
            this.done=true;
            break;
        // state 18: change opponent pose and move scenery
        case 18:
            if (stateNeedsInit) {
                final LayoutGroup op=this.animator.getSceneGraph().getEntry("opponent");
                // Requires a staged activeAnimator, so state 18 is entered only after a pose load
                // and before its commit.
                long ts=this.activeAnimator.getTargetPosition();
                // Positions are widened to 16.16 so that fractional steps add up between frames.
                this.animX=op.offsetX << 16;
                this.animY=op.offsetY << 16;
                this.animZ=op.offsetZ << 16;
                this.scroll=this.background.getScroll();
                // The target position packs three signed 16-bit values: x in bits 32-47, y in bits
                // 16-31 and z in bits 0-15. For 0x0010_FFF6_0005 that gives x=16, y=-10 and z=5, each
                // then shifted into 16.16.
                this.targetAnimX=(short)(ts>>>32)<<16;
                this.targetAnimY=(short)(ts>>>16)<<16;
                this.targetAnimZ=(short)ts<<16;
                // X and the scroll are negated when facing left, so the move is mirrored.
                if (this.facingLeft) {
                    this.targetAnimX=-targetAnimX;
                }
                this.targetScroll=this.activeAnimator.getTargetScroll();
                if (this.facingLeft) {
                    this.targetScroll=-this.targetScroll;
                }
                // The speed is the full distance divided by 65536, one unit of frameTime, so the
                // slide is spread over that much total frameTime.
                this.stepX=GameUtil.divideFixed(targetAnimX-this.animX, 65536);
                this.stepY=GameUtil.divideFixed(targetAnimY-this.animY, 65536);
                this.stepZ=GameUtil.divideFixed(targetAnimZ-this.animZ, 65536);
                this.scrollStep=GameUtil.divideFixed(targetScroll-this.scroll, 65536);
                this.stateNeedsInit=false;
            }
            // The animator keeps running during the slide.
            this.animator.tick(ShopGlobals.frameTime);
            // Only position is tested. stepToward snaps each axis onto its target on overshoot, so
            // exact equality is reached. The scroll is not part of the test.
            if (this.animX==targetAnimX && this.animY==targetAnimY && this.animZ==targetAnimZ) {
                // stateEntered is left alone, so the calling state picks up in its own later
                // branch.
                this.state=returnState;
            } else {
                this.animX=stepToward(this.animX, this.stepX, targetAnimX, ShopGlobals.frameTime);
                this.animY=stepToward(this.animY, this.stepY, targetAnimY, ShopGlobals.frameTime);
                this.animZ=stepToward(this.animZ, this.stepZ, targetAnimZ, ShopGlobals.frameTime);
                this.scroll=stepToward(this.scroll, this.scrollStep, targetScroll, ShopGlobals.frameTime);
                // The background scroll follows the opponent so the scenery moves with it.
                this.background.setScroll(this.scroll);
                LayoutGroup op=this.animator.getSceneGraph().getEntry("opponent");
                // Back to whole pixels for the layout group.
                op.offsetX=GameUtil.fixedToShort(this.animX);
                op.offsetY=GameUtil.fixedToShort(this.animY);
                op.offsetZ=GameUtil.fixedToShort(this.animZ);
            }
            break;
        // state 19: change mech pose and place it on screen
        case 19:
            if (stateNeedsInit) {
                // Cleared before the loader starts, so a true left over from an earlier load
                // cannot end this state early.
                this.poseLoaded=false;
                (new Thread(new MechPoseLoader(this))).start();
                this.stateNeedsInit=false;
            }
            this.animator.tick(ShopGlobals.frameTime);
            if (this.poseLoaded) {
                this.state=savedState;
                // The caller chose currentLines before entering, so the new line matches the new
                // pose.
                this.updateLabels();
                // With showLabel false, the calling state or state 20 commits later.
                if (this.showLabel) {
                    this.commitPose();
                }
            }
            break;
        // state 20: move mech and outgoing mech
        case 20:
            if (this.stateNeedsInit) {
                final LayoutGroup outgoing=this.animator.getSceneGraph().getEntry("opponent");
                // The outgoing opponent starts from its current offsets, widened to 16.16.
                this.outX=outgoing.offsetX << 16;
                this.outY=outgoing.offsetY << 16;
                this.outZ=outgoing.offsetZ << 16;
                this.outTargetY=103<<16;
                this.outVelX=0;
                // The outgoing mech exits 200 pixels out on the facing side, and the incoming mech
                // starts from that same point at y 103 and z 0.
                if (this.facingLeft) {
                    this.outTargetX=-200<<16;
                    this.mechPosX=-200<<16;
                } else {
                    this.outTargetX=200<<16;
                    this.mechPosX=200<<16;
                }
                this.mechPosY=this.outTargetY;
                this.mechPosZ=0;
                long ts;
                if (this.activeAnimator==null) {
                    ts=0;
                } else {
                    ts=this.activeAnimator.getTargetPosition();
                }
                this.mechTargetX=(short)(ts>>>32)<<16;
                this.mechTargetY=(short)(ts>>>16)<<16;
                this.mechTargetZ=(short)ts<<16;
                if (this.facingLeft) {
                    this.mechTargetX=-this.mechTargetX;
                }
                // Speeds for both mechs, each distance divided by 65536 as in state 18.
                this.mechStepX=GameUtil.divideFixed(this.mechTargetX-this.mechPosX, 65536);
                this.mechStepY=GameUtil.divideFixed(this.mechTargetY-this.mechPosY, 65536);
                this.mechStepZ=GameUtil.divideFixed(this.mechTargetZ-this.mechPosZ, 65536);
                this.outStepX=GameUtil.divideFixed(this.outTargetX-this.outX, 65536);
                this.outStepY=GameUtil.divideFixed(this.outTargetY-this.outY, 65536);
                this.outStepZ=GameUtil.divideFixed(-this.outZ, 65536);
                // Runs after the staged target has been read, because commitPose clears
                // activeAnimator, and before the new scene graph receives "outmech".
                this.commitPose();
                ScenarioLoader tree=this.animator.getSceneGraph();
                // The old opponent's nodes move into an "outmech" entry of the new scene so they
                // stay visible while sliding off.
                tree.addEntry("outmech");
                LayoutGroup outmech=tree.getEntry("outmech");
                outmech.put(outgoing.get("opponent"), "opponent");
                outmech.put(outgoing.get("oppshadow"), "oppshadow");
                Node anchor=outgoing.get("opponent").node;
                Node anchor2=outgoing.get("oppshadow").node;
                anchor.unlink();
                anchor2.unlink();
                this.background.getLayer((byte)2).addChild(anchor);
                this.background.getLayer((byte)5).addChild(anchor2);
                // Places the incoming mech at its start point before the first step.
                LayoutGroup mechGroup=this.animator.getSceneGraph().getEntry("mech");
                mechGroup.offsetX=GameUtil.fixedToShort(this.mechPosX);
                mechGroup.offsetY=GameUtil.fixedToShort(this.mechPosY);
                mechGroup.offsetZ=GameUtil.fixedToShort(this.mechPosZ);
                this.stateNeedsInit=false;
            }
            // All six coordinates step on every pass, and each snaps onto its target when it would
            // pass it.
            this.mechPosX=stepToward(this.mechPosX, this.mechStepX, this.mechTargetX, ShopGlobals.frameTime);
            this.mechPosY=stepToward(this.mechPosY, this.mechStepY, this.mechTargetY, ShopGlobals.frameTime);
            this.mechPosZ=stepToward(this.mechPosZ, this.mechStepZ, this.mechTargetZ, ShopGlobals.frameTime);
            this.outX=stepToward(this.outX, this.outStepX, this.outTargetX, ShopGlobals.frameTime);
            this.outY=stepToward(this.outY, this.outStepY, this.outTargetY, ShopGlobals.frameTime);
            this.outZ=stepToward(this.outZ, this.outStepZ, 0, ShopGlobals.frameTime);
            LayoutGroup mechGroup=this.animator.getSceneGraph().getEntry("mech");
            mechGroup.offsetX=GameUtil.fixedToShort(this.mechPosX);
            mechGroup.offsetY=GameUtil.fixedToShort(this.mechPosY);
            mechGroup.offsetZ=GameUtil.fixedToShort(this.mechPosZ);
            LayoutGroup outgoing=this.animator.getSceneGraph().getEntry("outmech");
            outgoing.offsetX=GameUtil.fixedToShort(this.outX);
            outgoing.offsetY=GameUtil.fixedToShort(this.outY);
            outgoing.offsetZ=GameUtil.fixedToShort(this.outZ);
            // Only the incoming mech's x decides the end of the swap.
            if (this.mechPosX==this.mechTargetX) {
                // The outgoing nodes are dropped from the scene, and the state returns without
                // stateEntered, so the caller takes its next branch.
                outgoing.get("opponent").node.unlink();
                outgoing.get("oppshadow").node.unlink();
                this.state=this.afterOutState;
                if (this.supportSprite != null) {
                    this.supportSprite.unlink();
                    this.supportSprite=null;
                    this.supportSpriteMover=null;
                }
            }
            // The support sprite glides on each pass until it is removed above.
            if (this.supportSprite != null) {
                this.supportSpriteMover.advance(ShopGlobals.frameTime);
            }
            // Zero elapsed time is passed, unlike every other state's tick.
            this.animator.tick(0);
            break;
        }
        // Input 16 ends the cutscene from any state.
        if (ShopGlobals.inputState.isPressed(16)) {
            done=true;
        }
        return this.done;
    }

    /**
     * Undoes run(): detaches the scene, clears DamageNumberDisplay's static sprites and re-enables
     * scene-tree nodes 0 to 9.
     */
    public final void release() {
        this.scene.unlink();
        DamageNumberDisplay.criticalSprites=null;
        DamageNumberDisplay.digitSprites=null;
        for (int i=0; i!=10; i++) {
            ShopGlobals.sceneTree.getNode(i).enabled=true;
        }
    }

    /**
     * Maps four pilot names to music track names. Any other name yields null, and no track is
     * played.
     */
    private static String musicTrackFor(Pilot pilot) {
        String n=pilot.name;
        if (n.equals("Vince")) {
            return "vince";
        }
        if (n.equals("Logan")) {
            return "logan";
        }
        if (n.equals("Lina")) {
            return "lina";
        }
        if (n.equals("Cerberus")) {
            return "cerberus";
        }
        return null;
    }

    /**
     * Advances srcLevel by stepSpeed × frameTime and returns destLevel once the new value would
     * pass it. From 20.0 at 8.0 per unit and 0.5 of frameTime, it gives 24.0, and the next call
     * would reach 28.0, so it returns 25.0 when that is the destination. A zero stepSpeed takes
     * the second branch, so a value below destLevel jumps straight to it.
     */
    private static int stepToward(final int srcLevel, final int stepSpeed, final int destLevel, final int frameTime) {
        final int target=srcLevel+GameUtil.multiplyFixed(stepSpeed, frameTime);
        boolean done;
        if (stepSpeed>0) {
            done=target>destLevel;
        } else {
            done=target<destLevel;
        }
        if (done) {
            return destLevel;
        } else {
            return target;
        }
    }

    /**
     * Applies one hit and returns true once its damage number has finished and the label panel is
     * done. movePhase selects the hit: 0 is the main attack, 1 the counter on the attacker, 2 the
     * supporter's attack on the defender.
     */
    private boolean advanceAnimation() {
        // This local is only the return value. It is separate from the field of the same name.
        boolean poseLoaded=false;
        if (this.stateEntered) {
            this.damageNumber=new DamageNumberDisplay();
            int damage;
            boolean critical;
            if (this.movePhase==0) {
                damage=setup.attackDamage;
                critical=setup.attackCritical;
                int val;
                int max;
                if (setup.guard==null) {
                    val=defenderHp;
                    max=setup.defender.getMaxHp();
                } else {
                    val=this.defenseSupportHp;
                    max=setup.guard.getMaxHp();
                }
                // hp is clamped to 0..max. For 30 of 50 hp, a damage of 45 gives 0, and a damage
                // of -30 gives 60, which is held at 50.
                val-=damage;
                if (val<0) {
                    val=0;
                } else if (val>max) {
                    val=max;
                }
                if (setup.guard==null) {
                    this.defenderHp=val;
                } else {
                    this.defenseSupportHp=val;
                }
            } else if (this.movePhase==1) {
                damage=setup.counterDamage;
                critical=setup.counterCritical;
                this.attackerHp-=damage;
                if (this.attackerHp<0) {
                    this.attackerHp=0;
                } else if (this.attackerHp>setup.attacker.getMaxHp()) {
                    this.attackerHp=setup.attacker.getMaxHp();
                }
            } else {
                damage=setup.supportDamage;
                critical=setup.supportCritical;
                this.defenderHp-=damage;
                if (this.defenderHp<0) {
                    this.defenderHp=0;
                } else if (this.defenderHp>setup.defender.getMaxHp()) {
                    this.defenderHp=setup.defender.getMaxHp();
                }
            }
            // Lets the bars start once, when the damage number first reports state 1.
            this.moveStarted=false;
            // The number shows the size of the change, so a negative damage is also shown as
            // positive.
            this.damageNumber.setValue(Math.abs(damage), critical);
            LayoutGroup opp=this.animator.getSceneGraph().getEntry("opponent");
            Node anchor=opp.get("opponent").node;
            short baseX=opp.offsetX;
            int anchorOffset=anchor.sumOffsetTo(this.background.getLayer((byte)0));
            long bounds=this.damageNumber.getBounds();
            // center the damage number over the opponent, kept inside the visible area
            int x=(-this.damageNumber.getWidth()>>1)+baseX;
            // y is the anchor offset's low 16 bits, minus the height (low 16 bits of getBounds()),
            // minus 5. Bits 16-31 of getBounds() give the width used to clamp x.
            int y=-(short)bounds-5+(short)anchorOffset;
            short numberWidth=(short)(bounds>>16);
            // x is clamped to ±min(half the screen width, 160). For a 240-wide screen, the range
            // is -120..120, so a 30-wide number at x 100 moves to 90.
            if (x<Math.max(-ShopGlobals.screenWidth>>1, -160)) {
                x=Math.max(-ShopGlobals.screenWidth>>1,-160);
            } else if (x+numberWidth>Math.min(ShopGlobals.screenWidth>>1,160)) { 
                x=Math.min(ShopGlobals.screenWidth>>1, 160)-numberWidth;
            }
            // Keeps the number from going above the top of layer 8.
            if (y<0) {
                y=0;
            }
            this.damageNumber.setOffset(x, y);
            // Layer 8 is drawn over the mechs.
            this.background.getLayer((byte)8).addChild(this.damageNumber);
            // After the number reaches state 2, it stays for one unit of frameTime before being
            // hidden.
            this.holdTimer=65536;
            this.stateEntered=false;
        }
        this.animator.tick(ShopGlobals.frameTime);
        int count=this.damageNumber.getState();
        if (!this.moveStarted && count==1) {
            int a;
            int b;
            int c;
            int d;
            // a and b are the acting side and c and d the target side, in the same order as
            // showValues at that point.
            switch (this.movePhase) {
            case 0:
                a=this.attackerHp;
                b=this.attackerEnergy;
                if (setup.guard == null) {
                    c=this.defenderHp;
                    d=this.defenderEnergy;
                } else {
                    c=this.defenseSupportHp;
                    d=this.defenseSupportEnergy;
                }
                break;
            case 1:
                a=this.defenderHp;
                b=this.defenderEnergy;
                c=this.attackerHp;
                d=this.attackerEnergy;
                break;
            default:
                a=this.attackSupportHp;
                b=this.attackSupportEnergy;
                c=this.defenderHp;
                d=this.defenderEnergy;
                break;
            }
            this.statusPanel.animateValues(a, b, c, d);
            this.moveStarted=true;
        }
        if (count==2) {
            // holdTimer is clamped to 0 below, so this exact test is always reached.
            if (this.holdTimer==0) {
                this.damageNumber.visible=false;
                // The hit finishes only when the label panel is also done. The damage number is
                // then dropped, so the next hit needs stateEntered set to create a new one.
                if (this.labelPanel.update(ShopGlobals.frameTime)) {
                    poseLoaded=true;
                    this.damageNumber.unlink();
                    this.damageNumber=null;
                }
            } else {
                this.holdTimer-=ShopGlobals.frameTime;
                if (this.holdTimer<0) {
                    this.holdTimer=0;
                }
            }
        }
        return poseLoaded;
    }

    /**
     * Reads the pilot's file once, in order: attack, hit and death sections. On an IOException,
     * the sections not yet read keep their current contents, which are empty for lists from run().
     */
    private void loadPilotScript(Unit pilot, ChainList attackLines, ChainList hitLines, ChainList deathLines) {
        InputStream stream=null;
        String name="/pilot/"+Database.getPilot(pilot.pilot.speciesId).pilotKey+".txt";
        try {
            stream=ShopGlobals.resources.open(name, (byte)-1);
            // One 512-byte buffer is shared by all three sections.
            byte[] buf=new byte[512];
            readScriptSection(stream, buf, attackLines);
            readScriptSection(stream, buf, hitLines);
            readScriptSection(stream, buf, deathLines);
            stream.close();
        } catch (IOException ioe) {
        }
    }

    private static void readScriptSection(InputStream stream, byte[] buf, ChainList into) throws IOException {
        String line=null;
        // A null list still reads up to "end", so the next section starts at the right line.
        if (into==null) {
            while (!"end".equals(line)) {
                line=GameUtil.readLine(stream, buf);
            }
        } else {
            // Cleared first, so the section replaces earlier lines instead of adding to them.
            into.clear();
            while (!"end".equals(line)) {
                line=GameUtil.readLine(stream, buf);
                // Blank lines, '#' comments and the closing "end" are not stored.
                if (line.length()==0 || line.charAt(0)=='#' || "end".equals(line)) {
                    continue;
                }
                into.addLast(line);
            }
        }
    }

    /**
     * Swaps the staged animator and background in, then clears both staging fields. It must follow
     * a pose load, because it dereferences both fields.
     */
    private void commitPose() {
        this.animator=this.activeAnimator;
        this.background=this.nextBackground;
        this.poseTransform.removeChildren();
        // Only layer 0 is attached under poseTransform. The other layers are reached through it or
        // used by the animator.
        this.poseTransform.addChild(this.background.getLayer((byte)0));
        this.animator.build(this.background, this.sceneLayer, this.flashFill);
        // Without this, the guard's support sprite would vanish with the old layers.
        if (this.supportSprite != null) {
            // The support sprite is added to layer 8 of the new layers so it stays visible after
            // the swap.
            this.background.getLayer((byte)8).addChild(this.supportSprite);
        }
        this.activeAnimator=null;
        this.nextBackground=null;
    }

    /**
     * Shows a random line from currentLines. Text after the first '|' goes into the second
     * argument and text before it into the third. A line without '|' makes substring(0, -1) throw.
     */
    private void updateLabels() {
        // A null list, as in state 6 without a counter weapon, clears the panel instead of
        // choosing a line.
        if (this.currentLines==null) {
            this.labelPanel.configure(null, null, null, false, false);
            return;
        }
        int index=GameUtil.nextInt(this.currentLines.size());
        String line=(String)currentLines.get(index);
        int delim=line.indexOf('|');
        this.labelPanel.configure(null, new String[] { line.substring(delim+1) }, new String[] { line.substring(0, delim) }, false, false);
    }

    /**
     * setAnimator and setBackground stage what commitPose later swaps in. markPoseLoaded ends state
     * 19.
     */
    static BattleAnimation setAnimator(BattleCutscene battle, BattleAnimation loader) {
        return battle.activeAnimator=loader;
    }

    /**
     * These getters expose the fields that the states set before entering state 19 to describe the
     * next pose.
     */
    static boolean isFacingLeft(BattleCutscene battle) {
        return battle.facingLeft;
    }

    static Unit getTargetPilot(BattleCutscene battle) {
        return battle.targetPilot;
    }

    static Unit getActivePilot(BattleCutscene battle) {
        return battle.activePilot;
    }

    static boolean isTargetGuarding(BattleCutscene battle) {
        return battle.targetGuarding;
    }

    static String getScriptName(BattleCutscene battle) {
        return battle.scriptName;
    }

    static BattleAnimation getActiveAnimator(BattleCutscene battle) {
        return battle.activeAnimator;
    }

    static byte getNextBackgroundId(BattleCutscene battle) {
        return battle.nextBackgroundId;
    }

    /**
     * Reuses the current layers when the terrain id is unchanged. For example, attacker and
     * defender on the same terrain share one set of layers, and commitPose re-attaches the same
     * layer 0.
     */
    static void setBackground(final BattleCutscene battle, final byte background) {
        if (battle.backgroundId==background) {
            battle.nextBackground=battle.background;
            return;
        }
        battle.backgroundId=background;
        // Builds new layers for this id and records it in backgroundId.
        battle.nextBackground=new SceneLayers(ShopGlobals.renderer, ShopGlobals.soundLoader, ShopGlobals.resources, "/map/battlebg.bdb", "/map", background, ShopGlobals.screenWidth);
    }

    /**
     * Sets poseLoaded to true whatever b is.
     */
    static boolean markPoseLoaded(BattleCutscene battle, boolean b) {
        return battle.poseLoaded=true;
    }
}
