/*
 * Controls one passenger in a cave level as a state machine that update() steps once per frame. It
 * appears at its spawn point, and chooseAction() sends it walking to a ledge where it waves;
 * startSignal() makes it raise a destination sign and then run to the cab. It boards when close
 * enough, and scanNearby(false) later drops it to walk to a nearby object tile for a score. A cab
 * hovering too close knocks it into a fall back to spawn. Positions are world pixels, the map is
 * read in 8-pixel tiles, and the player's coordinates are 16.16 fixed point, hence the >>16
 * shifts; updateSprites() converts to screen space before paint().
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;

import java.util.Random;

public class Rescuer
{
	/**
	 * World position in pixels, before the camera offset is subtracted.
	 */
	public int posX;
	public int posY;

	public static final int STATE_WALK_LEFT=0;
	public static final int STATE_WALK_RIGHT=1;

	public static final int STATE_FLEE_LEFT=2;
	public static final int STATE_FLEE_RIGHT=3;

	public static final int STATE_HIDE_LEFT=4;
	public static final int STATE_HIDE_RIGHT=5;
	
	public static final int STATE_CALL_HELP=6;
	public static final int STATE_SIGNAL=7;

	public static final int STATE_RUN_LEFT=8;
	public static final int STATE_RUN_RIGHT=9;

	public static final int STATE_WAIT_LEFT=10;
	public static final int STATE_WAIT_RIGHT=11;
	
	public static final int STATE_RESCUED=12;
	public static final int STATE_IDLE=13; //waiting to appear
	public static final int STATE_FALLING=14; 	//dont like the cab
	public int state;

	/**
	 * Time the sign went up; the passenger starts running 2000 ms later.
	 */
	public long signalTime;

	public int spawnX;
	public int spawnY;

	public Sprite waveSprite;
	public Sprite fallSprite;
	public Sprite walkSprite;
	public Sprite signSprite;
	public Sprite madSprite;
	public Player player;

	public GameScreen game;
	public Level map;
	public int frame;

	public long lastCheck=-1;
	/**
	 * Index into Player.pickupTileIds of a pickup tile found nearby; chooseAction() never picks it
	 * as the destination.
	 */
	public int avoidLane;
	/**
	 * Chosen destination: the sign frame shown, the index into game.level.objects and the offset
	 * of the HUD frame.
	 */
	public int signFrame;
	public Random random;

	/**
	 * Start of the current wait for help, used for the 14, 17 and 18 second stages.
	 */
	public long waitStart;
	/**
	 * Set at spawn and at drop-off; for 3000 ms afterwards the passenger cannot be knocked into a
	 * fall.
	 */
	public long lastCallTime;

	/**
	 * Pickup time, used to shrink the delivery bonus.
	 */
	public long rescueStartTime;

	public Sound rescueSound;

	public Rescuer(ResourceLoader resources,Random random,GameScreen game,Player player,int avoidLane)
	{
		this.game=game;
		this.random=random;
		this.player=player;
		this.avoidLane=avoidLane;

		signSprite=resources.getSprite("sign.spr");
		signSprite.setVisible(false);
		waveSprite=resources.getSprite("pwave.spr");
		waveSprite.setVisible(false);
		fallSprite=resources.getSprite("pfall.spr");
		fallSprite.setVisible(false);
		walkSprite=resources.getSprite("pwalk.spr");
		walkSprite.setVisible(false);

		madSprite=resources.getSprite("pmad.spr");
		madSprite.setVisible(false);

		state=STATE_IDLE;
		Sprite sampleSprite=resources.getSprite("rescue.snd");
		rescueSound=new Sound(sampleSprite.pixels[0],Sound.FORMAT_TONE);
	}


	/**
	 * The blocks run in sequence, so a state set by an earlier block is handled by later ones in
	 * the same call; e.g. a fall set by the proximity check already moves 2 pixels down in that
	 * call.
	 */
	public void update ()
	{
		int dx=(player.posX>>16)-posX;
		int dy=(player.posY>>16)-posY;
		if(CaveCab.elapsedMillis()-lastCallTime>3000)
		{
			// Squared distance under 14 (about 3.7 pixels) while the cab is airborne knocks the
			// passenger off; e.g. dx = 3, dy = 2 gives 13 and falls, dx = 3, dy = 3 gives 18 and
			// does not.
			if(dx*dx+dy*dy<14 && !player.landed && state!=STATE_RESCUED && state!=STATE_IDLE && state!=STATE_FALLING)
			{
				state=STATE_FALLING;
				player.vibrate();
			}
		}

		if (state==STATE_IDLE)
		{
			walkSprite.setVisible(false);
			waveSprite.setVisible(false);
		}

		if(state==STATE_RUN_LEFT || state==STATE_RUN_RIGHT)
		{
			walkSprite.setVisible(true);
			waveSprite.setVisible(false);
			signSprite.setVisible(false);
			if(state==STATE_RUN_LEFT)
				posX--;
			if(state==STATE_RUN_RIGHT)
				posX++;

			// Within 3 pixels horizontally it boards: the player gets the sign's destination, this
			// passenger becomes its cargo, and the HUD shows the sign index offset by the first
			// pickup tile id.
			if(Math.abs((player.posX>>16)-posX)<3)
			{
				state=STATE_RESCUED;
				rescueStartTime=CaveCab.elapsedMillis();
				waveSprite.setVisible(false);
				walkSprite.setVisible(false);
				player.setTarget(signSprite.getFrame());
				player.passenger=this;
				game.hudBox.setFrame(signFrame+Player.pickupTileIds[0]);
				game.hudBox.setVisible(true);
			}
		}

		if(state==STATE_SIGNAL)
		{
			madSprite.setVisible(false);
			walkSprite.setVisible(false);
			waveSprite.setVisible(true);
			// After 2000 ms with the sign up it runs toward the player's side; a player at the
			// same x counts as the right side.
			if(CaveCab.elapsedMillis()-signalTime>2000)
			{
				signSprite.setVisible(false);				
				if(posX>(player.posX>>16))
					state=STATE_RUN_LEFT;
				else
					state=STATE_RUN_RIGHT;
			}
		}

		if(state==STATE_CALL_HELP)
		{
			walkSprite.setVisible(false);
			waveSprite.setVisible(true);
			waveSprite.setFrame ((frame>>1)%waveSprite.frameCount);
			
			// Impatience escalates: first mad frame after 14 s, second after 17 s, and from 18 s a
			// hide scan runs every frame until it finds an object tile within 10 tiles.
			if(CaveCab.elapsedMillis()-waitStart>14000)
			{
				madSprite.setVisible(true);
				madSprite.setFrame(0);
			}

			if(CaveCab.elapsedMillis()-waitStart>17000)
			{
				madSprite.setVisible(true);
				madSprite.setFrame(1);
			}

			if(CaveCab.elapsedMillis()-waitStart>18000)
			{
				scanNearby(true);
				madSprite.setVisible(false);
			}
		}

		if(state==STATE_FALLING)
		{
			signSprite.setVisible(false);
			madSprite.setVisible(false);
			walkSprite.setVisible(false);
			waveSprite.setVisible(false);

			fallSprite.setVisible(true);
			// Falls 2 pixels per frame; below y = 180 it returns to its spawn point as idle and
			// restarts the game's spawn timer.
			posY+=2;
			if(posY>180)
			{
				setPosition(spawnX,spawnY);
				state=STATE_IDLE;
				game.lastSpawn=CaveCab.elapsedMillis();

				fallSprite.setVisible(false);
			}
			fallSprite.setFrame(frame%fallSprite.frameCount);
		}

		// Frames 0-1 face right and 2-3 face left, alternating on each painted frame.
		if( state==STATE_WALK_RIGHT || state==STATE_FLEE_RIGHT || state==STATE_HIDE_RIGHT || state==STATE_RUN_RIGHT || state==STATE_WAIT_RIGHT)
			walkSprite.setFrame(frame%2);

		if( state==STATE_WALK_LEFT || state==STATE_FLEE_LEFT || state==STATE_HIDE_LEFT || state==STATE_RUN_LEFT || state==STATE_WAIT_LEFT)
			walkSprite.setFrame((frame%2)+2);

		if(state==STATE_WALK_RIGHT)
		{
			walkSprite.setVisible(true);
			waveSprite.setVisible(false);
			// tPos is the tile containing the position in its own row; the walk goes on until that
			// tile and both neighbours are empty, then it stops to call for help.
			int tPos=(posX>>3)+(posY>>3)*map.mapWidth;
			if(map.mapData[tPos]==Player.emptyTileId && map.mapData[tPos+1]==Player.emptyTileId && map.mapData[tPos-1]==Player.emptyTileId)
			{
				state=STATE_CALL_HELP;
				waitStart=CaveCab.elapsedMillis();
			}
			else
				posX++;
		}
		else
		if(state==STATE_WALK_LEFT)
		{
			walkSprite.setVisible(true);
			waveSprite.setVisible(false);
			int tPos=(posX>>3)+(posY>>3)*map.mapWidth;

			if(map.mapData[tPos]==Player.emptyTileId &&  map.mapData[tPos-1]==Player.emptyTileId && map.mapData[tPos+1]==Player.emptyTileId )
			{
				state=STATE_CALL_HELP;
				waitStart=CaveCab.elapsedMillis();
			}
			else
				posX--;
		}

		if(state==STATE_FLEE_LEFT || state==STATE_FLEE_RIGHT
			|| state==STATE_HIDE_LEFT || state==STATE_HIDE_RIGHT)
		{
			walkSprite.setVisible(true);
			waveSprite.setVisible(false);
			if(state==STATE_FLEE_LEFT || state==STATE_HIDE_LEFT)
				posX--;
			else
				posX++;
			
			byte tc=0;
			if(state==STATE_FLEE_RIGHT)
				tc=map.mapData[(posX>>3)+(posY>>3)*map.mapWidth];
			else
				tc=map.mapData[((posX+8)>>3)+(posY>>3)*map.mapWidth];

			for(int i=0;i<Player.objectTileIds.length;i++)
			{
				if(Player.objectTileIds[i]==tc)
				{
					if(state==STATE_FLEE_LEFT || state==STATE_FLEE_RIGHT)
					{
						game.setPassengersLeft(game.passengersLeft-1);
	
						// Bonus is 80 minus the whole seconds since pickup, at least 10, and half
						// of it is added; e.g. 30 s gives 50 and +25, while 75 s gives 5, raised
						// to 10, and +5.
						int bonus=(int)(80-(CaveCab.elapsedMillis()-rescueStartTime)/1000);
						if(bonus<10)
							bonus=10;
						game.setScore(game.score+(bonus>>1));
						game.levelStart=CaveCab.elapsedMillis();
						if(MenuCanvas.isSoundOn())
							rescueSound.play(1);
					}
					// Fleeing and hiding both end here, but only fleeing scores; the passenger
					// goes back to spawn idle and the spawn timer restarts.
					state=STATE_IDLE;
					game.lastSpawn=CaveCab.elapsedMillis();
					setPosition(spawnX,spawnY);
					waveSprite.setVisible(false);
				}
			}
		}
	}


	/**
	 * Only a passenger calling for help responds: it raises the sign for its destination and
	 * starts the 2000 ms timer; other states are left unchanged.
	 */
	public void startSignal()
	{
		if(state==STATE_IDLE)
			return;
		if(state==STATE_CALL_HELP)
		{
			signSprite.setFrame(signFrame);
			signSprite.setVisible(true);
			state=STATE_SIGNAL;
			signalTime=CaveCab.elapsedMillis();
		}
	}

//check if there is a chance to be saved next to us
	public void scanNearby(boolean fake)
	{
			
		// With fake false this is a drop-off: it moves to the player's position, flees toward an
		// object tile, hides the HUD and restarts the 3000 ms fall grace; with fake true it only
		// hides, which scores nothing.
		if(!fake)
			setPosition(player.posX>>16,player.posY>>16);
		waveSprite.setVisible(true);
		// Checks up to 10 tiles each way from the tile under its center, left before right at each
		// distance. Every match overwrites the state, so the farthest match wins and right wins a
		// tie; with no match the state is unchanged.
		for(int i=0;i<10;i++)
		{
			if(((posX+4)>>3)-i>=0)
			{
				byte tc=map.mapData[((posX+4)>>3)+(posY>>3)*map.mapWidth-i];
				for(int j=0;j<Player.objectTileIds.length;j++)
				{
					if(Player.objectTileIds[j]==tc)
					{
						if(!fake)
						{
							lastCallTime=CaveCab.elapsedMillis();
							state=STATE_FLEE_LEFT;
							game.hudBox.setVisible(false);
						}
						else
							state=STATE_HIDE_LEFT;
					}
				}
			}
			if(((posX+4)>>3)+i<map.mapWidth)
			{
				byte tc=map.mapData[((posX+4)>>3)+(posY>>3)*map.mapWidth+i];
				for(int j=0;j<Player.objectTileIds.length;j++)
				{
					if(Player.objectTileIds[j]==tc)
					{
						if(!fake) 
						{
							lastCallTime=CaveCab.elapsedMillis();
							state=STATE_FLEE_RIGHT;
							game.hudBox.setVisible(false);
						}
						else
							state=STATE_HIDE_RIGHT;
					}
				}
			}
		}
	}


	/**
	 * Sends a signalling or running passenger back to waving; idle and other states stay as they
	 * are.
	 */
	public void cancelSignal()
	{
		if(state==STATE_IDLE)
			return;
		
		if(state==STATE_SIGNAL || state==STATE_RUN_LEFT || state==STATE_RUN_RIGHT)
		{
			state=STATE_CALL_HELP;
			waveSprite.setVisible(true);
			signSprite.setVisible(false);
		}
	}


	/**
	 * Does nothing while busy or when every remaining passenger is already active. If the chosen
	 * destination is busy or no standing spot is found, the state is not changed, so a later call
	 * can retry.
	 */
	public void chooseAction()
	{
		if(isBusy())
			return;
			
		if(game.passengersLeft-game.countActive()<=0)
			return;

		int tileX=posX>>3;
		int rowStart=(posY>>3)*map.mapWidth;
		// Scans 10 tiles each way along its row for pickup tiles; break leaves only the inner
		// loop, so the last match found sets avoidLane.
		for(int i=0;i<10;i++)
		{
			int j=-i+tileX;
			if(j>=0)
			{
				byte tc=map.mapData[j+rowStart];
				for(int k=0;k<Player.pickupTileIds.length;k++)
				{
					if(tc==Player.pickupTileIds[k])
					{
						avoidLane=k;
						break;
					}
				}
			}
			if(i+tileX<map.mapWidth)
			{
				byte tc=map.mapData[i+tileX+rowStart];
				for(int k=0;k<Player.pickupTileIds.length;k++)
				{
					if(tc==Player.pickupTileIds[k])
					{
						avoidLane=k;
						break;
					}
				}
			}
		}

		// Draws random sign frames until one differs from avoidLane.
		do
		{
			signFrame=Math.abs(random.nextInt())%signSprite.frameCount;
		}
		while(signFrame==avoidLane);

		if(game.level.objects[signFrame].isBusy())
			return;

//look for two free tiles over solid ground nearby
		waveSprite.setVisible(true);
		// Looks up to 5 tiles left, then up to 5 right, for two empty tiles with a solid tile
		// under the first; the first hit sets the walk direction. n >= 1 and n < mapWidth - 1 keep
		// the neighbour inside the row.
		for(int i=0;i<6;i++)
		{
			int n=tileX-i;
			if(n>=1 && map.mapData[n+rowStart]==Player.emptyTileId && map.mapData[n+rowStart-1]==Player.emptyTileId) 
			{
				byte tc=map.mapData[n+rowStart+map.mapWidth];
				for(int k=0;k<Player.solidTileIds.length;k++)
				{
					if(tc==Player.solidTileIds[k])
					{
						state=STATE_WALK_LEFT;
						return;
					}
				}
			}
		}
		for(int i=0;i<6;i++)
		{
			int n=tileX+i;
			if(n<map.mapWidth-1 && map.mapData[n+rowStart]==Player.emptyTileId && map.mapData[n+rowStart+1]==Player.emptyTileId) 
			{
				byte tc=map.mapData[n+rowStart+map.mapWidth];
				for(int k=0;k<Player.solidTileIds.length;k++)
				{
					if(tc==Player.solidTileIds[k])
					{
						state=STATE_WALK_RIGHT;
						return;
					}
				}

			}
		}
	}

	/**
	 * Binds the passenger to a level and spawn point, hides all sprites and starts it idle;
	 * setting lastCallTime makes the 3000 ms fall grace cover the spawn as well.
	 */
	public void spawn(Level  map, int x,int y)
	{
		this.map=map;
		spawnX=x;
		spawnY=y;
		setPosition(spawnX,spawnY);
		state=STATE_IDLE;
		lastCallTime=CaveCab.elapsedMillis();
		waveSprite.setVisible(false);
		fallSprite.setVisible(false);
		walkSprite.setVisible(false);
		signSprite.setVisible(false);
		madSprite.setVisible(false);
	}

	public void setPosition(int x,int y)
	{
		posX=x;
		posY=y;
	}

	public int getPosX()
	{
		return posX;
	}

	public int getPosY()
	{
		return posY;
	}

	/**
	 * Subtracts the camera to get screen positions; the sign and mad bubble sit 6 pixels right of
	 * and 6 pixels above the body.
	 */
	public void updateSprites()
	{
		waveSprite.setPosition(posX-map.cameraX,posY-map.cameraY);
		walkSprite.setPosition(posX-map.cameraX,posY-map.cameraY);
		signSprite.setPosition(posX-map.cameraX+6,posY-map.cameraY-6);
		madSprite.setPosition(posX-map.cameraX+6,posY-map.cameraY-6);
		fallSprite.setPosition(posX-map.cameraX,posY-map.cameraY);
	}

	/**
	 * Idle, falling, fleeing and hiding passengers count as free, so chooseAction() may start a
	 * new action for them.
	 */
	public boolean isBusy()
	{
		if(state==STATE_IDLE || state==STATE_FALLING
			|| state==STATE_FLEE_LEFT || state==STATE_FLEE_RIGHT
			|| state==STATE_HIDE_LEFT || state==STATE_HIDE_RIGHT)
			return false;
		return true;
	}

	public boolean isFleeing()
	{
		if(state==STATE_FLEE_LEFT || state==STATE_FLEE_RIGHT)
			return true;
		return false;
	}

	public void paint(DirectGraphics graphics)
	{
		waveSprite.paint(graphics);
		walkSprite.paint(graphics);
		signSprite.paint(graphics);
		madSprite.paint(graphics);
		fallSprite.paint(graphics);
		// frame advances only here, so every animation in update() steps once per paint.
		frame++;
	}

}
