/*
 * Loads a battle animation from a binary file and plays it on up to two timelines. load reads a
 * header (scene name, target position, target scroll, layer mask), parses the following records
 * into the tiles of a fresh scene graph, then loadLayers loads one scenario file for each set mask
 * bit. build wires layers and the mech and opponent entries into that scene graph and starts the
 * main timeline, plus an overlay timeline when a ".saf" companion was found. tick then steps both
 * timelines, so load and build must come before it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BattleAnimation
{
	/**
	 * Primary part names for layer index 1 in loadLayers; the matching fallback array holds only
	 * nulls.
	 */
	private static final String[] shoulderPartNames = new String[]{"ew_shoulder", "ew_rhand"};
	private static final String[] shoulderPartFallbacks = new String[]{null, null};

	/**
	 * Used for layer index 6, with opponent names as primary and mech names as secondary.
	 */
	private static final String[] opponentPartNames = new String[]{"opponent_info", "oppshadow_info", "oppshadow", "opponent"};
	private static final String[] mechPartNames = new String[]{"mech_info", "mechshadow_info", "mechshadow", "mech"};
	private GameHost gameContext;
	private SoundFactory assetLoader;
	private ResourceSource fileSource;
	private Timeline mainScene;
	private Timeline shadowScene;
	private ScenarioLoader sceneGraph;
	private ScenarioLoader overlayGraph;
	private RecordReader parser;
	private String sceneName;
	private long targetPosition;
	private int targetScroll;
	private boolean isPlayerSide;
	/**
	 * Bit i set means loadLayers loads layer i; bit 0 also means the header's scene name is a path
	 * resolved against the loaded file's directory.
	 */
	private byte layerMask;

	public BattleAnimation(GameHost gameContext, SoundFactory assetLoader, ResourceSource fileSource, boolean isPlayerSide)
	{
		this.gameContext = gameContext;
		this.assetLoader = assetLoader;
		this.fileSource = fileSource;
		this.isPlayerSide = isPlayerSide;
		// These four record types are what load can decode from the records that follow the
		// header.
		this.parser = new RecordReader();
		this.parser.register(new Vec3Record());
		this.parser.register(new IntTriple());
		this.parser.register(new ByteRecord());
		this.parser.register(new SkippedRecord());
	}

	/**
	 * Reuses the scene graph filled by load, or makes an empty one, then exposes layers 1 to 5 of
	 * layerMap under the names bg0 to bgshadow.
	 */
	public final void build(SceneLayers layerMap, PositionedItem targetNode, AnimatedNode styleNode)
	{
		if (this.sceneGraph == null)
		{
			this.sceneGraph = new ScenarioLoader(this.gameContext, this.assetLoader, this.fileSource);
		}

		EventProcessor eventProcessor = new EventProcessor();
		MoveController moveProcessor = new MoveController(targetNode, styleNode, layerMap, this.assetLoader, this.fileSource);
		eventProcessor.setup(this.sceneGraph, this.isPlayerSide);
		moveProcessor.reset(this.isPlayerSide);
		this.sceneGraph.putObject(layerMap.getLayer((byte) 1), "bg0");
		this.sceneGraph.putObject(layerMap.getLayer((byte) 2), "bg1");
		this.sceneGraph.putObject(layerMap.getLayer((byte) 3), "bg2");
		this.sceneGraph.putObject(layerMap.getLayer((byte) 4), "bg3");
		this.sceneGraph.putObject(layerMap.getLayer((byte) 5), "bgshadow");

		// Entries are added only for objects the loaded scenarios actually produced;
		// addShadowEntry also skips any name that has no object.
		if (this.sceneGraph.getObject("mech") != null)
		{
			this.sceneGraph.addEntry("mech");
			this.addShadowEntry("mech", "mech");
			this.addShadowEntry("mech", "mechshadow");
		}

		if (this.sceneGraph.getObject("opponent") != null)
		{
			this.sceneGraph.addEntry("opponent");
			this.addShadowEntry("opponent", "opponent");
			this.addShadowEntry("opponent", "oppshadow");
			this.addShadowEntry("opponent", "oppblack");
		}

		this.mainScene = new Timeline();
		this.mainScene.addListener(eventProcessor);
		this.mainScene.addListener(moveProcessor);
		this.mainScene.start(this.sceneGraph, false);

		if (this.overlayGraph != null)
		{
			// The overlay gets the scene graph's entries before its own timeline starts, so both
			// timelines begin from the same entries.
			this.overlayGraph.copyEntriesFrom(this.sceneGraph);
			EventProcessor overlayProcessor = new EventProcessor();
			this.shadowScene = new Timeline();
			overlayProcessor.setup(this.overlayGraph, this.isPlayerSide);
			this.shadowScene.addListener(overlayProcessor);
			this.shadowScene.start(this.overlayGraph, true);
		}
	}

	/**
	 * The overlay is stepped first, but only the main timeline's result is returned; mainScene is
	 * set only by build.
	 */
	public final boolean tick(int deltaMs)
	{
		if (this.shadowScene != null)
		{
			this.shadowScene.step(deltaMs);
		}

		return this.mainScene.step(deltaMs);
	}

	public final long getTargetPosition()
	{
		return this.targetPosition;
	}

	public final ScenarioLoader getSceneGraph()
	{
		return this.sceneGraph;
	}

	public final int getTargetScroll()
	{
		return this.targetScroll;
	}

	/**
	 * Header is a UTF name, long target position, int target scroll and byte layer mask; records
	 * follow in the same stream.
	 */
	public final void load(String filePath, String[] layerFiles) throws IOException
	{
		// Each load starts a new scene graph, dropping anything built before.
		this.sceneGraph = new ScenarioLoader(this.gameContext, this.assetLoader, this.fileSource);
		InputStream inputStream = this.fileSource.open(filePath, (byte) -1);
		DataInputStream dataInputStream = new DataInputStream(inputStream);
		this.sceneName = dataInputStream.readUTF();
		this.targetPosition = dataInputStream.readLong();
		this.targetScroll = dataInputStream.readInt();
		this.layerMask = dataInputStream.readByte();
		// Slot 0 is reserved for the header's scene path, so layerFiles shifts up by one: six
		// layer files give seven slots, matching indexes 0 to 6. If bit 0 is clear, slot 0 stays
		// null and is skipped.
		String[] layerPaths = new String[layerFiles.length + 1];
		System.arraycopy(layerFiles, 0, layerPaths, 1, layerFiles.length);

		if ((this.layerMask & 1) != 0)
		{
			// The directory is everything before the last separator, so filePath must contain one
			// when bit 0 is set.
			this.sceneName = GameUtil.relativePath(filePath.substring(0, filePath.lastIndexOf(this.fileSource.getSeparator())), this.sceneName, '/', this.fileSource.getSeparator());
			layerPaths[0] = this.sceneName;
		}

		// Records are read from the raw stream, which is already positioned just past the header
		// read through the DataInputStream wrapper.
		this.sceneGraph.setTiles(this.parser.readAll(inputStream));
		inputStream.close();
		this.loadLayers(layerPaths);
	}

	/**
	 * Walks indexes 0 to 6, loading each layer whose mask bit is set and whose path is neither
	 * null nor the text "null". mirror is true when isPlayerSide matches whether the index is 0 or
	 * 6. For example, on the player side index 0 gives true and index 3 gives false; on the other
	 * side it is the reverse. sceneFiles must be long enough for every set bit.
	 */
	private void loadLayers(String[] sceneFiles) throws IOException
	{
		int index = 0;

		while (index != 7)
		{
			if ((this.layerMask & 1 << index) != 0)
			{
				String[] secondaryNames;
				String[] primaryNames;
				if (index == 6)
				{
					primaryNames = opponentPartNames;
					secondaryNames = mechPartNames;
				}
				else if (index == 1)
				{
					primaryNames = shoulderPartNames;
					secondaryNames = shoulderPartFallbacks;
				}
				else
				{
					secondaryNames = null;
					primaryNames = null;
				}

				String path = sceneFiles[index];
				boolean mirror = this.isPlayerSide == (index == 0 || index == 6);
				boolean checkOverlay = index == 1;

				if (path != null && !path.equals("null"))
				{
					if (checkOverlay)
					{
						// a matching ".saf" file holds a separate overlay scene
						if (this.fileSource.exists(new StringBuffer().append(path.substring(0, path.lastIndexOf('.') + 1)).append("saf").toString(), (byte) -1))
						{
							this.overlayGraph = new ScenarioLoader(this.gameContext, this.assetLoader, this.fileSource);
							this.overlayGraph.loadScenario(path, primaryNames, secondaryNames, mirror);

							// Any IOException while reading the .saf records is ignored, so the
							// overlay keeps what loadScenario gave it and the copy below still
							// runs.
							try
							{
								InputStream overlayStream = this.fileSource.open(new StringBuffer().append(path.substring(0, path.lastIndexOf('.') + 1)).append("saf").toString(), (byte) -1);
								DataInputStream overlayData = new DataInputStream(overlayStream);
								RecordReader recordReader = new RecordReader();
								// Skips the same header load reads: the UTF name, then 13 bytes
								// for the long, the int and the byte.
								overlayData.readUTF();
								overlayData.skip(13L);
								this.overlayGraph.setTiles(recordReader.readAll(overlayData));
								overlayStream.close();
							}
							catch (IOException e)
							{
							}

							this.sceneGraph.copyAllFrom(this.overlayGraph);
						}
						else
						{
							this.sceneGraph.loadScenario(path, primaryNames, secondaryNames, mirror);
						}
					}
					else
					{
						this.sceneGraph.loadScenario(path, primaryNames, secondaryNames, mirror);
					}
				}
			}

			++index;
		}
	}

	/**
	 * Prepends an offset record and then a saved entry, so the saved entry ends up ahead of the
	 * offset record at the front of the tiles. The entryName + "_info" object must exist, because
	 * its offsets are read.
	 */
	public final void addShadowEntry(String selector, String entryName)
	{
		Node targetNode;

		if ((targetNode = this.sceneGraph.getObject(entryName)) != null)
		{
			Node sourceNode = this.sceneGraph.getObject(new StringBuffer().append(entryName).append("_info").toString());
			SavedEntry savedEntry = new SavedEntry();
			OffsetRecord offsetRecord = new OffsetRecord();
			savedEntry.text = selector;
			savedEntry.title = entryName;
			savedEntry.kind = 0;

			if (entryName.indexOf("shadow") != -1)
			{
				// Shadow entries get level 5, the same number build uses for the bgshadow layer.
				savedEntry.level = (byte) 5;
			}

			offsetRecord.group = selector;
			offsetRecord.node = entryName;

			// x is negated when the player-side flag matches the group being "mech". For example,
			// with offsetX 12 on the player side, "mech" gives -12 and "opponent" gives 12.
			if (this.isPlayerSide == offsetRecord.group.equals("mech"))
			{
				offsetRecord.x = (short) (-sourceNode.offsetX);
			}
			else
			{
				offsetRecord.x = sourceNode.offsetX;
			}

			offsetRecord.y = sourceNode.offsetY;
			this.sceneGraph.getTiles().addFirst(offsetRecord);
			this.sceneGraph.getTiles().addFirst(savedEntry);
		}
	}
}
