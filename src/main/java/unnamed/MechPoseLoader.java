/*
 * Builds a fresh battle animator for the owning cutscene, works out pose file paths from each
 * pilot's current form title under "/mech/", loads them against the cutscene's script and then
 * switches the background. The loaded flag is set after the try block, so it is raised whether or
 * not loading throws.
 */
package unnamed;

import java.io.IOException;
import org.calridor.shop.ShopGlobals;

/**
 * Runnable that loads the pose files for both pilots' current mechs into a fresh animator, then
 * flags the owner scene'targetMech pose as loaded.
 */
final class MechPoseLoader
    implements Runnable
{

    public final void run()
    {
        try
        {
            BattleCutscene.setAnimator(owner, new BattleAnimation(ShopGlobals.renderer, ShopGlobals.soundLoader, ShopGlobals.resources, BattleCutscene.isFacingLeft(owner)));
            // A form titled "Raven" gives the folder "/mech/Raven", to which the pose file names
            // are appended.
            String targetMech = (new StringBuilder()).append("/mech/").append(BattleCutscene.getTargetPilot(owner).forms[BattleCutscene.getTargetPilot(owner).activeIndex].title).toString();
            String activeMech = (new StringBuilder()).append("/mech/").append(BattleCutscene.getActivePilot(owner).forms[BattleCutscene.getActivePilot(owner).activeIndex].title).toString();
            String targetPose;
            // Prefer the guard pose when it exists, else fall back to the default pose
            if(BattleCutscene.isTargetGuarding(owner))
            {
                if(ShopGlobals.resources.exists((new StringBuilder()).append(targetMech).append("/guardpose.ssf").toString(), (byte)-1))
                    targetPose = (new StringBuilder()).append(targetMech).append("/guardpose.ssf").toString();
                else
                    targetPose = (new StringBuilder()).append(targetMech).append("/defaultpose.ssf").toString();
            } else
            {
                targetPose = (new StringBuilder()).append(targetMech).append("/defaultpose.ssf").toString();
            }
            // Pose slots are positional: 0 holds the target's chosen pose, 1 its black pose, 2 to
            // 4 stay null, and 5 holds the active mech's default pose.
            BattleCutscene.getActiveAnimator(owner).load(BattleCutscene.getScriptName(owner), new String[] {
                targetPose, (new StringBuilder()).append(targetMech).append("/blackpose.ssf").toString(), null, null, null, (new StringBuilder()).append(activeMech).append("/defaultpose.ssf").toString()
            });
            BattleCutscene.setBackground(owner, BattleCutscene.getNextBackgroundId(owner));
            Runtime.getRuntime().gc();
        }
        catch(IOException exception) { }
        // Outside the try block, so an IOException still marks the pose as loaded.
        BattleCutscene.markPoseLoaded(owner, true);
    }

    private final BattleCutscene owner;

    MechPoseLoader(BattleCutscene owner)
    {
        this.owner = owner;
    }
}
