/*
 * Builds scene nodes from a binary stream, one node per call, chosen by a type tag. Each case
 * reads its fields in a fixed order, builds the node, and then sets its offset, its flags and its
 * type-specific data. Images and fonts are referenced by index and resolved through the registry,
 * which bind must set before read is called. In every case the flags byte gives visibility (bit
 * 0x80) and enabled state (bit 0x40).
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class EntityReader implements ObjectReader
{
	/**
	 * Lookup table for indexed images and fonts.
	 */
	private RecordRegistry registry;

	/**
	 * Returns the built node, or null for tag 6 or an unknown tag; the caller must already have
	 * read the tag.
	 */
	public final Node read(DataInputStream stream, byte type) throws IOException
	{
		Node entity;
		int numFrames;

		switch (type)
		{
			case 1:
			{
				DelegatingCell cell;
				int imageIndex;
				short xOffset, yOffset;

				xOffset = stream.readShort();
				yOffset = stream.readShort();
				imageIndex = stream.readUnsignedShort();
				int flags = stream.readByte();
				// Kind 2 is the tag every Tile reports from getType, so the lookup returns an
				// image tile.
				entity = cell = new DelegatingCell((Tile) registry.getByIndex(imageIndex, 2));
				cell.setOffset(xOffset, yOffset);
				cell.visible = (flags & 0x80) != 0;
				cell.enabled = (flags & 0x40) != 0;
			}
			break;

			// Tag 6 reads nothing more from the stream and yields no node.
			case 6:
			{
				return null;
			}

			case 0:
			{
				EmptyWidget widget;
				short x,y;

				x = stream.readShort();
				y = stream.readShort();
				int flags = stream.readByte();
				entity = widget = new EmptyWidget();
				widget.setOffset(x, y);
				widget.visible = (flags & 0x80) != 0;
				widget.enabled = (flags & 0x40) != 0;
			}
			break;

			case 3:
			{
				WrappedText textEntity;
				int wrapWidth;
				short xOffset, yOffset;

				wrapWidth = stream.readInt();
				xOffset = stream.readShort();
				yOffset = stream.readShort();
				short padding = stream.readShort();
				short rowSpacing = stream.readShort();
				// Read as a signed byte, so 0xFF becomes -1, which means no font.
				int metricsIndex = stream.readByte();
				// Unsigned length from 0 to 255; zero means no width bytes, and configure gets
				// null.
				int strLen = stream.readUnsignedByte();
				byte[] strWidthsBytes;
				if (strLen == 0) strWidthsBytes = null;
				else
				{
					strWidthsBytes = new byte[strLen];
					stream.readFully(strWidthsBytes);
				}
				// For text the flags byte comes after the width bytes and before the string,
				// unlike the other tags; bit 1 is passed on to configure.
				int flags = stream.readByte();
				entity = textEntity = new WrappedText();
				String txt = stream.readUTF();
				TextMetrics metrics;

				if (metricsIndex == -1) metrics = null;
				else metrics = (TextMetrics) registry.getByIndex(metricsIndex, 3);
				textEntity.configure(metrics, txt, strWidthsBytes, wrapWidth, padding, rowSpacing, (flags & 1) != 0);
				textEntity.setOffset(xOffset, yOffset);
				textEntity.visible = (flags & 0x80) != 0;
				textEntity.enabled = (flags & 0x40) != 0;
			}
			break;

			case 4:
			{
				TileLayer layer;
				short xOffset, yOffset;
				short cols, rows;
				short tmCellWidth, tmCellHeight;
				short vpWidth,vpHeight;
				short vpOffsetX, vpOffsetY;
				int vpX, vpY;
				xOffset = stream.readShort();
				yOffset = stream.readShort();
				cols = stream.readShort();
				rows = stream.readShort();
				tmCellWidth = stream.readShort();
				tmCellHeight = stream.readShort();
				vpWidth = stream.readShort();
				vpHeight = stream.readShort();
				vpOffsetX = stream.readShort();
				vpOffsetY = stream.readShort();
				vpX = stream.readInt();
				vpY = stream.readInt();
				int flags = stream.readByte();
				// One byte of tile index per cell, row-major in cols by rows; e.g. 20 by 15 reads
				// 300 bytes.
				int total = cols * rows;
				byte[] indices = new byte[total];
				stream.readFully(indices);
				entity = layer = new TileLayer();
				// Static tile frames are listed first, then the animations.
				numFrames = stream.readShort();
				short[] imageIndices = new short[numFrames];
				for (int i = 0; i != numFrames; ++i) imageIndices[i] = stream.readShort();
				int numAnims = stream.readShort();
				short[][] animFrames = new short[numAnims][];
				int[] tmsPerAnim = new int[numAnims];

				// Each animation gives its frame count, then that many frame indices, then an int
				// that goes into tmsPerAnim.
				for (int i = 0; i != numAnims; ++i)
				{
					int numAnimFrames = stream.readShort();
					short[] frames = animFrames[i] = new short[numAnimFrames];

					for (int j = 0; j != numAnimFrames; ++j) frames[j] = stream.readShort();

					tmsPerAnim[i] = stream.readInt();
				}

				Tile[][] tiles = new Tile[numAnims][];
				Tile[] fixedTiles = new Tile[numFrames];
				for (int i = 0; i != numFrames; ++i)
				{
					fixedTiles[i] = (Tile) registry.getByIndex(imageIndices[i], 2);
				}
				for (int i = 0; i != numAnims; ++i)
				{
					short[] currAnimFrames;

					tiles[i] = new Tile[(currAnimFrames = animFrames[i]).length];

					for (int j = 0; j != currAnimFrames.length; ++j)
					{
						tiles[i][j] = (Tile) registry.getByIndex(currAnimFrames[j], 2);
					}
				}
				layer.setTileData(fixedTiles, tiles, tmsPerAnim, indices, cols, rows, tmCellWidth, tmCellHeight);
				// Bit 0x20 of the flags is passed to setViewport as its last argument.
				layer.setViewport(vpOffsetX, vpOffsetY, vpWidth, vpHeight, vpX, vpY, (flags & 0x20) != 0);
				layer.offsetX = xOffset;
				layer.offsetY = yOffset;
				layer.visible = ((flags & 0x80) != 0);
				layer.enabled = ((flags & 0x40) != 0);
			}
			break;

			case 7:
			{
				LineNode sprite;
				short x,y;
				short shift, extent;
				int color;

				x = stream.readShort();
				y = stream.readShort();
				int flags = stream.readByte();
				shift = stream.readShort();
				extent = stream.readShort();
				color = stream.readInt();
				entity = sprite = new LineNode();
				sprite.offsetX = x;
				sprite.offsetY = y;
				sprite.visible = (flags & 0x80) != 0;
				sprite.enabled = (flags & 0x40) != 0;
				sprite.setBounds(shift, extent, color);
			}
			break;

			case 2:
			{
				PingPongSprite sprite;

				int frameLength = stream.readInt();
				int totalTime = stream.readInt();
				short xOffset = stream.readShort();
				short yOffset = stream.readShort();
				// Frame count and each frame index are single unsigned bytes, so this tag can only
				// reference registry entries 0 to 255.
				numFrames = stream.readUnsignedByte();
				Tile[] frames = new Tile[numFrames];
				for (int i = 0; i != numFrames; ++i)
				{
					frames[i] = (Tile) registry.getByIndex(stream.readUnsignedByte(), 2);
				}
				// Four unsigned bytes follow the frames: the value for setPosition, the loop
				// start, the loop end and the accumulated length.
				int xSign = stream.readUnsignedByte();
				int loopBegin = stream.readUnsignedByte();
				int loopEnd = stream.readUnsignedByte();
				int accumLength = stream.readUnsignedByte();
				int flags = stream.readByte();

				entity = sprite = new PingPongSprite(frames);
				sprite.setPlayMode(frameLength, loopBegin, loopEnd, totalTime, accumLength);
				sprite.setPosition(xSign);
				sprite.setOffset(xOffset, yOffset);
				sprite.visible = ((flags & 0x80) != 0);
				sprite.enabled = ((flags & 0x40) != 0);
			}
			break;

			case 5:
			{
				ClippedView view;
				short clipX,clipY;
				short clipWidth,clipHeight;
				short offsetX,offsetY;

				offsetX = stream.readShort();
				offsetY = stream.readShort();
				clipX = stream.readShort();
				clipY = stream.readShort();
				clipWidth = stream.readShort();
				clipHeight = stream.readShort();
				int flags = stream.readByte();
				entity = view = new ClippedView();
				view.offsetX = offsetX;
				view.offsetY = offsetY;
				view.visible = ((flags & 0x80) != 0);
				view.enabled = ((flags & 0x40) != 0);
				view.setBounds(clipX, clipY, clipWidth, clipHeight);
			}
			break;

			// An unknown tag reads nothing further and yields no node.
			default:
			return null;
		}

		return entity;
	}

	/**
	 * Must be called before read, since every image and font lookup goes through this registry.
	 */
	public final void bind(RecordRegistry registry)
	{
		this.registry = registry;
	}
}
