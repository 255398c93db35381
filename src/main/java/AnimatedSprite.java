/*
 * Draws one frame of a sprite, taken either from a single sheet image or from an array of images,
 * and steps through frames over time. setImage or setImages must come first, because each calls
 * reset, which clears any layout and sequence; setLayout then reads the loaded image sizes to work
 * out frame regions. advanceFrame walks the sequence given to setSequence and moves either
 * frameIndex (which image) or currentFrame (which region). Every draw goes through paintAnchored,
 * which shifts the point by the anchor flags, clips to the frame and draws the whole image offset
 * so that only the frame shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {

	public int posX = 0;
	public int posY = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	/**
	 * frameIndex chooses the entry of images that is drawn, while currentFrame chooses a region of
	 * the layout, and paintAnchored scales it into frameCoords according to layoutMode.
	 */
	public int frameIndex = 0;
	public int currentFrame = 0;
	public int[] frameSequence = null;
	public int frameDelay = 0;
	public int layoutMode = 0;
	/**
	 * The entries per frame depend on layoutMode: four (x, y, w, h) in mode 0, one x offset in
	 * modes 1 and 2, and an offset/width pair in mode 3; null means the whole image is one frame.
	 */
	public int[] frameCoords = null;
	public Image image = null;
	public Image[] images = null;
	/**
	 * Read only when frameCoords is null; the layout paths in paintAnchored always set a clip.
	 */
	public boolean clipEnabled = false;
	public int anchor = 0;
	public int sequenceMode = 0;
	/**
	 * The four insets take effect only while clipped is true, and each shrinks the clip rectangle
	 * from its own side.
	 */
	public int clipInsetX = 0;
	public int clipRightInset = 0;
	public int clipInsetY = 0;
	public int clipBottomInset = 0;
	public boolean clipped = false;
	/**
	 * Counts advanceFrame calls since the last step; a step happens when it reaches frameDelay.
	 */
	public int frameTick = 0;
	public int sequencePos = 0;


	public AnimatedSprite() {
		image 					= null;
		images 					= null;
	}


	/**
	 * Returns every field to its empty state, except clipped, which keeps its value.
	 */
	public void reset() {
		image 					= null;
		images 					= null;
		frameSequence 			= null;
		frameCoords 			= null;
		posX 					= 0;
		posY 					= 0;
		currentFrame 			= 0;
		frameIndex 				= 0;
		frameTick 				= 0;
		clipEnabled 			= false;
		sequenceMode 			= 0;
		frameDelay 				= 0;
		layoutMode 				= 0;
		frameWidth 				= 0;
		frameHeight 			= 0;
		sequencePos 			= 0;
		anchor 					= 0;
		clipBottomInset 		= 0;
		clipInsetX 				= 0;
		clipRightInset 			= 0;
		clipInsetY 				= 0;
	}


	// mode 0: x, y, w, h per frame; 1: x offset per frame, equal widths;
	// 2: frame count, equal widths; 3: width per frame, laid out side by side
	public void setLayout(int[] layout, int mode) {
		// Frame sizes here come from whichever of image or images is loaded; the images case
		// measures images[frameIndex], so the layout assumes all images share that size.
		layoutMode = mode;

		if(mode == 0)
			frameCoords = layout;

		if(mode == 1) {
			frameCoords = layout;
			if(image != null) {
				// The frame width is the image width divided by the number of offsets: a
				// 120-pixel-wide image with four offsets gives frames 30 wide. Integer division
				// drops any remainder.
				frameWidth 	= image.getWidth() / layout.length;
				frameHeight = image.getHeight();
			} 
			if(images != null) {
				frameWidth 	= images[frameIndex].getWidth() / layout.length;
                frameHeight = images[frameIndex].getHeight();
			}
		}

		if(mode == 2) {
			// Only layout[0] is read in this mode, and it gives the frame count.
			int frameCount = layout[0];
			frameCoords = new int[frameCount];

			if(image != null) {
                frameWidth  = image.getWidth() / frameCount;
                frameHeight = image.getHeight();
            }

			if(images != null) {
                frameWidth  = images[frameIndex].getWidth() / frameCount;
                frameHeight = images[frameIndex].getHeight();
            }

			int offsetX = 0;
			// Offsets are evenly spaced, one frame width apart: a count of 3 on a 90-pixel image
			// gives width 30 and offsets {0, 30, 60}.
			for(int i = 0; i < frameCount; i++) {
				frameCoords[i] 	= offsetX;
				offsetX 	   	+= frameWidth;
			}
		}

		if(mode == 3) {
			int offsetX = 0;
			// Each width becomes an (offset, width) pair with the offsets summed left to right:
			// layout {10, 20} gives {0, 10, 10, 20}.
			frameCoords = new int[layout.length << 1];
			for(int i = 0; i < layout.length; i++) {
				frameCoords[i << 1] 	= offsetX;
				frameCoords[(i << 1)+1] = layout[i];
				offsetX 				+= layout[i];
			}

			// frameWidth is not recomputed in this mode, so it keeps the value from setImage or
			// setImages, and paintAnchored uses it for anchoring while it clips to the per-frame
			// width.
			if(image != null)
				frameHeight = image.getHeight();
			if(images != null)
				frameHeight = images[frameIndex].getHeight();
		}
	}

	// seqMode 0 steps through images, 1 steps through frames of the layout
	public void setSequence(int[] sequence, int frameTime, int seqMode) {
		// frameTime is the number of advanceFrame calls per step. sequencePos and frameTick are
		// not reset here, so a new sequence resumes from the old position.
		frameSequence 	= sequence;
		frameDelay 		= frameTime;
		sequenceMode 	= seqMode;
	}

	public void setImage(Image img) {
		// Runs before the assignment, so any earlier layout, sequence or clip insets are cleared
		// and must be set again after this call.
		reset();
		image = img;
		posX = 0;
		posY = 0;
		frameWidth 	= image.getWidth();
		frameHeight = image.getHeight();
	}

	public void setImages(Image[] imgs) {
		reset();
		images = imgs;
		
		// Frame size is the largest width and the largest height taken separately: images of 10x20
		// and 15x12 give a 15x20 frame.
		for(int i = images.length - 1; i >= 0; i--) {
			if(frameWidth < images[i].getWidth())
				frameWidth 	= images[i].getWidth();
			if(frameHeight < images[i].getHeight())
				frameHeight = images[i].getHeight();
		}
	}

	public void paint(Graphics graphics) {
		paintAnchored(graphics, posX, posY, anchor);
	}

	public void paintAt(Graphics graphics, int x, int y) {
		paintAnchored(graphics, x, y, anchor);
	}

	/**
	 * The RIGHT and HCENTER flags, and likewise BOTTOM and VCENTER, are tested separately, so
	 * combining them subtracts both amounts. Halving uses >>1, which rounds down, so a width of 31
	 * shifts by 15. The clip set here is left in place on graphics after the draw. If neither
	 * image nor images is loaded, or layoutMode is not 0 to 3 while frameCoords is set, nothing is
	 * drawn.
	 */
	public void paintAnchored(Graphics graphics, int x, int y, int anchorFlags) {
		if(image != null) {
			if(frameCoords == null) {
				if((anchorFlags & Graphics.RIGHT) != 0)
					x -= frameWidth;

				if((anchorFlags & Graphics.HCENTER) != 0)
					x -= frameWidth >> 1;

				if((anchorFlags & Graphics.BOTTOM) != 0)
					y -= frameHeight;

				if((anchorFlags & Graphics.VCENTER) != 0)
					y -= frameHeight >> 1;

				if(clipEnabled) {
					// Insets shrink the rectangle: with left inset 2 and right inset 3 on a
					// 30-pixel frame, the clip starts at x+2 and is 25 wide.
					if(clipped)
						graphics.setClip(x + clipInsetX, y + clipInsetY, frameWidth - clipInsetX - clipRightInset, frameHeight - clipInsetY - clipBottomInset);
					else
						graphics.setClip(x, y, frameWidth, frameHeight);
				}

				// Anchor 0 is treated by MIDP as top-left, because the anchor adjustment has
				// already been applied to x and y above.
				graphics.drawImage(image, x, y, 0);
				return;
			}

			if(layoutMode == 0) {
				// Four ints per frame, so frame 2 reads frameCoords[8..11].
				int offIndex = currentFrame << 2;

				if((anchorFlags & Graphics.RIGHT) != 0)
					x -= frameCoords[offIndex+2];

				if((anchorFlags & Graphics.HCENTER) != 0)
					x -= frameCoords[offIndex+2] >> 1;

				if((anchorFlags & Graphics.BOTTOM) != 0)
					y -= frameCoords[offIndex+3];

				if((anchorFlags & Graphics.VCENTER) != 0)
					y -= frameCoords[offIndex+3] >> 1;

				if(clipped)
					graphics.setClip(x + clipInsetX, y + clipInsetY, frameCoords[offIndex+2] - clipRightInset - clipInsetX, frameCoords[offIndex+3] - clipInsetY - clipBottomInset);
				else
					graphics.setClip(x, y, frameCoords[offIndex+2], frameCoords[offIndex+3]);
				
				// The whole sheet is drawn shifted back by the frame's origin, so the frame's
				// top-left lands on (x, y) and the clip hides the rest.
				graphics.drawImage(image, x - frameCoords[offIndex+0], y - frameCoords[offIndex+1], 0);
				return;
			}

			if(layoutMode == 1 || layoutMode == 2) {
				if((anchorFlags & Graphics.RIGHT) != 0)
					x -= frameWidth;

				if((anchorFlags & Graphics.HCENTER) != 0)
					x -= frameWidth >> 1;

				if((anchorFlags & Graphics.BOTTOM) != 0)
					y -= frameHeight;

				if((anchorFlags & Graphics.VCENTER) != 0)
					y -= frameHeight >> 1;

				if(clipped)
					graphics.setClip(x + clipInsetX, y + clipInsetY, frameWidth - clipInsetX - clipRightInset, frameHeight - clipInsetY - clipBottomInset);
				else 
					graphics.setClip(x, y, frameWidth, frameHeight);

				// Modes 1 and 2 keep one offset per frame, so currentFrame indexes frameCoords
				// directly.
				graphics.drawImage(image, x - frameCoords[currentFrame + 0], y, 0);
				return;
			}

			if(layoutMode == 3) {
				// Two ints per frame: the offset at the even index and the width at the odd index.
				int offIndex = currentFrame << 1;

				if((anchorFlags & Graphics.RIGHT) != 0)
					x -= frameWidth;

				if((anchorFlags & Graphics.HCENTER) != 0)
					x -= frameWidth >> 1;

				if((anchorFlags & Graphics.BOTTOM) != 0)
					y -= frameHeight;

				if((anchorFlags & Graphics.VCENTER) != 0)
					y -= frameHeight >> 1;

				if(clipped)
					graphics.setClip(x + clipInsetX, y + clipInsetY, frameCoords[offIndex+1] - clipInsetX - clipRightInset, frameHeight - clipBottomInset - clipInsetY);
				else 
					graphics.setClip(x, y, frameCoords[offIndex+1], frameHeight);

				graphics.drawImage(image, x - frameCoords[offIndex+0], y, 0);
				return;
			}
		} else
		{
			// The same cases as the single-image branch, but drawing images[frameIndex];
			// frameIndex and currentFrame can change independently.
			if(images != null) {
				if(frameCoords == null) {
					if((anchorFlags & Graphics.RIGHT) != 0)
						x -= frameWidth;

					if((anchorFlags & Graphics.HCENTER) != 0)
						x -= frameWidth >> 1;

					if((anchorFlags & Graphics.BOTTOM) != 0)
						y -= frameHeight;

					if((anchorFlags & Graphics.VCENTER) != 0)
						y -= frameHeight >> 1;

					if(clipEnabled) {
						if(clipped)
							graphics.setClip(x + clipInsetX, y + clipInsetY, frameWidth - clipInsetX - clipRightInset, frameHeight - clipInsetY - clipBottomInset);
						else 
							graphics.setClip(x, y, frameWidth, frameHeight);
					}

					graphics.drawImage(images[frameIndex], x, y, 0);
					return;
				}

				if(layoutMode == 0) {
					int offIndex = currentFrame << 2;

					if((anchorFlags & Graphics.RIGHT) != 0)
						x -= frameCoords[offIndex+2];

					if((anchorFlags & Graphics.HCENTER) != 0)
						x -= frameCoords[offIndex+2] >> 1;

					if((anchorFlags & Graphics.BOTTOM) != 0)
						y -= frameCoords[offIndex+3];

					if((anchorFlags & Graphics.VCENTER) != 0)
                    	y -= frameCoords[offIndex+3] >> 1;

					if(clipped)
						graphics.setClip(x + clipInsetX, y + clipInsetY, frameCoords[offIndex+2] - clipInsetX - clipRightInset, frameCoords[offIndex+3] - clipInsetY - clipBottomInset);
					else 
						graphics.setClip(x, y, frameCoords[offIndex+2], frameCoords[offIndex+3]);

					graphics.drawImage(images[frameIndex], x - frameCoords[offIndex+0], y - frameCoords[offIndex+1], 0);
					return;
				}

				if(layoutMode == 1 || layoutMode == 2) {
					if((anchorFlags & Graphics.RIGHT) != 0)
						x -= frameWidth;

					if((anchorFlags & Graphics.HCENTER) != 0)
						x -= frameWidth >> 1;

					if((anchorFlags & Graphics.BOTTOM) != 0)
						y -= frameHeight;

					if((anchorFlags & Graphics.VCENTER) != 0)
						y -= frameHeight >> 1;

					if(clipped)
						graphics.setClip(x + clipInsetX, y + clipInsetY, frameWidth - clipInsetX - clipRightInset, frameHeight - clipBottomInset - clipInsetY);
					else 
						graphics.setClip(x, y, frameWidth, frameHeight);

					graphics.drawImage(images[frameIndex], x - frameCoords[currentFrame + 0], y, 0);
					return;
				}

				if(layoutMode == 3) {
					int offIndex = currentFrame << 1;

					if((anchorFlags & Graphics.RIGHT) != 0)
						x -= frameWidth;

					if((anchorFlags & Graphics.HCENTER) != 0)
						x -= frameWidth >> 1;

					if((anchorFlags & Graphics.BOTTOM) != 0)
						y -= frameHeight;

					if((anchorFlags & Graphics.VCENTER) != 0)
						y -= frameHeight >> 1;

					if(clipped)
						graphics.setClip(x + clipInsetX, y + clipInsetY, frameCoords[offIndex+1] - clipInsetX - clipRightInset, frameHeight - clipBottomInset - clipInsetY);
					else 
						graphics.setClip(x, y, frameCoords[offIndex+1], frameHeight);

					graphics.drawImage(images[frameIndex], x - frameCoords[offIndex+0], y, 0);
					return;
				}
			}
		}
	}

	/**
	 * Does nothing until setSequence supplies a sequence. With a frameDelay of 3, the frame
	 * changes on every third call; a delay of 0 or 1 changes it on every call.
	 */
	public void advanceFrame() {
		if(frameSequence == null)
			return;

		if(sequenceMode == 0) {
			frameTick++;
			if(frameTick >= frameDelay) {
				// The first step moves from position 0 to position 1, so sequence[0] is shown only
				// after the first wrap-around unless it is set directly.
				sequencePos++;
				if(sequencePos >= frameSequence.length)
					sequencePos = 0;
				frameIndex = frameSequence[sequencePos];
				frameTick = 0;
			}
		} else {
			frameTick++;
			if(frameTick >= frameDelay) {
				sequencePos++;
				if(sequencePos >= frameSequence.length)
					sequencePos = 0;
				currentFrame = frameSequence[sequencePos];
				frameTick = 0;
			}
		}
	}

	/**
	 * Writes the same field that advanceFrame would move; for a sequenceMode other than 0 or 1 it
	 * changes nothing.
	 */
	public void setFrameIndex(int frameIdx) {
		if(sequenceMode == 0)
			frameIndex = frameIdx;
		if(sequenceMode == 1)
			currentFrame = frameIdx;
	}
}
