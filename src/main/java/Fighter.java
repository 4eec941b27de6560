/*
 * Models one fighter in a one-on-one fighting game. It loads per-character animation and hit-box
 * data from resources, advances its animation and position one tick at a time, and resolves
 * attacks against a linked opponent. The constructor runs initialize, which calls loadData and
 * then setAction. After that, update is the per-tick entry point: it drives the AI helpers,
 * knockback, projectile collision, the held-frame attack timer, animation pacing and the jump arc.
 * Fighters share the static game screen and the static rangeFactor, and each reads and writes its
 * opponent's fields. For that reason game must be set before construction, and opponent must be
 * set before any versus-mode method runs.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

public class Fighter {
	/**
	 * Percentage-style threshold: in resolveHitA and resolveHitB a roll from game.randomInt(101)
	 * below this value cancels the player's hit.
	 */
	public byte aiChance=50;
	/**
	 * Projectile animation frame, cycled from 0 to frameCount-1 by updateProjectile.
	 */
	public byte animFrame=0;
	public byte frameCount=3;
	public boolean hitting;
	public boolean dying;
	/**
	 * Pixels the projectile travels per updateProjectile call.
	 */
	public byte moveSpeed=2;
	/**
	 * Projectile direction, captured from facingRight at launch in onHit; isOpponentInRange reads
	 * the opponent's copy.
	 */
	public boolean facingLeft;
	/**
	 * Projectile sprite, loaded from resource "v"; its screenX and screenY hold the projectile
	 * position.
	 */
	public TileMap sprite=null;
	/**
	 * Shared by every fighter; handleProximity overwrites rangeFactor on each call, so the last
	 * caller's value wins. historySize is both the history ring length and the combo length.
	 */
	public static byte rangeFactor=3,scaleDivisor=10,rangeScale=5,historySize=3;
	/**
	 * Ring buffer of recent actions; historyIndex points at the newest entry, so
	 * (historyIndex+1)%historySize is the oldest.
	 */
	public int[] history;
	public byte historyIndex;
	/**
	 * Three-action sequence picked from comboTable for this character; triggerCombo matches it
	 * against the opponent's history.
	 */
	public int[] comboSeq;
	/**
	 * Position in animIndex of the attack that launched the projectile, set from indexMap in
	 * onHit.
	 */
	public byte hitType=-1;
	/**
	 * Reverse of animIndex: maps an action code to its position in animIndex. Only positive codes
	 * are recorded.
	 */
	public byte[] indexMap;
	
	/**
	 * One row per character (indexed by character-1), each holding candidate three-action
	 * sequences; the values are action codes in the attack range 5 to 10.
	 */
	public static int[][][] comboTable={
		{{5,6,7}},
		{{5,6,8}},
		{{5,6,9}},
		{{5,6,10}},
		{{5,7,7}},
		{{5,6,6}},
		{{5,6,5}},
		{{6,6,7}},
	};
	
	/**
	 * Skipped while an attack is held (hitstunTimer nonzero). The index advances before the write,
	 * so with size 3 and index 2 it wraps to 0 and writes history[0].
	 */
	public void recordHistory() {
		if (hitstunTimer!=0) {
			return;
		}
		historyIndex++;
		if (historyIndex>=historySize) {
			historyIndex=0;
		}
		history[historyIndex]=currentAction;
	}
	
	/**
	 * Jump drift pacing: update moves 2 pixels, then waits delayMax ticks, so a value of 1 moves
	 * on every other tick.
	 */
	public byte delayMax=1;
	public byte delayCounter;
	
	/**
	 * Hook called after every landed hit in resolveHitA and resolveHitB; it does nothing here.
	 */
	public void afterHit() {
		
	}
	
	/**
	 * Little-endian decode: b[0] is the low byte. For example, {1,2,0,0} gives 0x0201 = 513. The
	 * 0xff masks stop negative bytes from sign-extending. b needs at least four entries.
	 */
	public int bytesToInt(byte[] b) {
		int i=0;
		i|=(b[3]&0xff)<<24;
		i|=(b[2]&0xff)<<16;
		i|=(b[1]&0xff)<<8;
		i|=(b[0]&0xff)<<0;
		return i;
	}

	/**
	 * Reads the animation file: a count byte, then that many animIndex bytes. Then come frameTotal
	 * action records, each holding an int frame count l, l pairs of (offset int, frame int), a
	 * validity byte and a repeat byte. Last come the width, height and guardAction bytes.
	 * frameTotal and the arrays must be allocated first, as initialize does. Any exception only
	 * prints the file name and leaves the remaining data unfilled.
	 */
	public void loadData(String file) {
		InputStream in=getClass().getResourceAsStream(file);
		try {
			byte[] bb=new byte[1];
			byte[] wf=new byte[4];
			in.read(bb);
			animIndex=new byte[bb[0]];
			for(byte i=0;i<animIndex.length;i++){
				in.read(bb);
				animIndex[i]=bb[0];
				// indexMap has frameTotal (14) slots, so stored codes must stay below 14.
				if (animIndex[i]>0) {
					indexMap[animIndex[i]]=i;
				}
			}
			int l=0;
			for(int i=0;i<frameTotal;i++){
				in.read(wf);
				l=bytesToInt(wf);
				
				// spriteFrames holds the sprite frame number per step and frameOffsets holds the
				// horizontal displacement for the same step; updateFrame and render index both by
				// frameIndex.
				spriteFrames[i]=new int[l];
				frameOffsets[i]=new int[l];
				for (byte j=0;j<l;j++) {
					in.read(wf);
					frameOffsets[i][j]=bytesToInt(wf);
					in.read(wf);
					spriteFrames[i][j]=bytesToInt(wf);
				}
				// A flag value of 1 makes the action usable; setAction rejects any action whose
				// flag is not set.
				in.read(bb);
				if(bb[0]==1){
					frameValid[i]=true;
				}else{
					frameValid[i]=false;
				}
				in.read(bb);
				// 0 makes the animation loop. Any other value holds the last frame and becomes the
				// hitstunTimer countdown in updateFrame.
				frameRepeat[i]=bb[0];
			}
			in.read(bb);
			width=bb[0];
			widthOffset=(byte)(bb[0]-width);
			in.read(bb);
			height=bb[0];
			in.read(bb);
			// The action that updateFrame paces at 2 ticks per frame.
			guardAction=bb[0];
			in.close();
			in=null;
			System.gc();
			
			// box data: 18 records of 9 bytes per character, skip the preceding characters
			in=getClass().getResourceAsStream("/r");
			// Each character owns 162 bytes (18 records × 9 bytes), so character 3 skips 324
			// bytes. character is 1-based.
			for (int i=0;i<162*(character-1);i++){
				in.read();
			}
			// Each record holds 4 body-box bytes, 4 attack-box bytes and an active flag, with
			// boxes laid out as [x1,y1,x2,y2] as inHitbox expects. Because of the byte cast,
			// values above 127 come out negative.
			for (int i=0;i<18;i++) {
				bodyBoxes[i][0]=(byte)in.read();
				bodyBoxes[i][1]=(byte)in.read();
				bodyBoxes[i][2]=(byte)in.read();
				bodyBoxes[i][3]=(byte)in.read();
				attackBoxes[i][0]=(byte)in.read();
				attackBoxes[i][1]=(byte)in.read();
				attackBoxes[i][2]=(byte)in.read();
				attackBoxes[i][3]=(byte)in.read();
				attackBoxActive[i]=(in.read()!=0);
			}
			in.close();
			in=null;
			System.gc();
		}catch(Exception e){
			System.out.println("Error in file: "+file);
		}
	}
	
	/**
	 * initialize sets character before the combo lookup needs it. The combo is drawn from that
	 * character's row with game.randomInt over the row length.
	 */
	public Fighter(int x,int y,boolean b,String file,byte t) {
		initialize(x,y,b,file,t);
		comboSeq=comboTable[character-1][game.randomInt(comboTable[character-1].length)];
	}
	
	/**
	 * Calls update on each TileMap, then drops the references so the collector can reclaim them.
	 */
	public void releaseSprites() {
		if (bodySprite!=null) {
			bodySprite.update();
		}
		if (sprite!=null) {
			sprite.update();
		}
		if (effectSprite!=null) {
			effectSprite.update();
		}
		bodySprite=null;
		sprite=null;
		effectSprite=null;
		System.gc();
	}
	
	/**
	 * character is set first because spriteFrameCounts and the "/f" file name both depend on it.
	 * The player always gets 250 energy. The CPU gets 200, which becomes 150 on difficulty 0 and
	 * 250 on difficulty 2.
	 */
	public void initialize(int x,int y,boolean b,String file,byte t) {
		character=t;
		System.gc();
		bodySprite=new TileMap(file,spriteFrameCounts[character-1]);
		if (b) {
			maxEnergy=250;
		}else{
			maxEnergy=200;
			if (game.difficulty==0) {
				maxEnergy-=50;
			}else if (game.difficulty==2) {
				maxEnergy+=50;
			}
		}
		hitting=false;
		dying=false;
		airborne=false;
		cooldown=0;
		bodyHeight=120;
		sprite=new TileMap("v");
		history=new int[historySize];
		historyIndex=0;
		knockbackTimer=0;
		energy=maxEnergy;
		isPlayer=b;
		if (isPlayer) {
			facingRight=true;
		}else{
			facingRight=false;
		}
		jumpTimer=0;
		blocking=false;
		pendingAction=false;
		// Fourteen action slots are allocated here before loadData fills them.
		frameTotal=14;
		indexMap=new byte[frameTotal];
		frameRepeat=new byte[frameTotal];
		spriteFrames=new int[frameTotal][];
		frameOffsets=new int[frameTotal][];
		frameValid=new boolean[frameTotal];
		loadData("/f"+character);
		// The CPU's x is its right edge, so width is subtracted. y is the ground line, so height
		// is subtracted: with y=200 and height 32, posY is 168.
		if(!isPlayer){
			posX=x-width;
		}else{
			posX=x;
		}
		posY=y-height;
		bodySprite.setPosition(posX,posY);
		hitCount=0;
		// currentAction already defaults to 0, which is actionIdle, so idle holds even if
		// setAction returns early on a game flag.
		setAction(actionIdle);
		stateTick=0;
	}
	
	/**
	 * Resets round state without reloading data or sprites. It sets currentAction directly instead
	 * of calling setAction, so game flags cannot block the reset. It also clears hitstunTimer and
	 * verticalOffset.
	 */
	public void resetState(int x,int y) {
		hitting=false;
		dying=false;
		airborne=false;
		cooldown=0;
		verticalOffset=0;
		bodyHeight=120;
		history=new int[historySize];
		historyIndex=0;
		knockbackTimer=0;
		energy=maxEnergy;
		if (isPlayer) {
			facingRight=true;
		}else{
			facingRight=false;
		}
		jumpTimer=0;
		blocking=false;
		pendingAction=false;
		if(!isPlayer){
			posX=x-width;
		}else{
			posX=x;
		}
		posY=y-height;
		bodySprite.setPosition(posX,posY);
		frameTotal=14;
		hitCount=0;
		currentAction=actionIdle;
		frameIndex=0;
		stateTick=0;
		hitstunTimer=0;
	}
	
	/**
	 * Runs the same scroll tests as tryMove but changes nothing. For example, with
	 * boardX+shiftX=-100, step 2, screenW 176 and tileWidth 300, moving right gives 102+176=278,
	 * which is at most 300, so it returns true. In versus mode the opponent must also stay on
	 * screen after moving step pixels, including its current frame offset.
	 */
	public boolean canWalk(boolean b) {
		if (b) {//facingRight
			if (game.mode==0) {
				if (-(game.boardX+game.shiftX-step)+GameScreen.screenW<=game.backdrop.tileWidth) {
					return true;
				}
			}else{
				if (Math.min(opponent.posX-step-opponent.frameOffsets[opponent.currentAction][opponent.frameIndex],opponent.posX-step)>=0) {
					if (-(game.boardX+game.shiftX-step)+GameScreen.screenW<=game.backdrop.tileWidth) {
						return true;
					}
				}
			}
		}else{
			if (game.mode==0) {
				if (!(game.boardX+game.shiftX+step>0)) {
					return true;
				}
			}else{
				if (Math.max(opponent.posX+step+opponent.width-opponent.frameOffsets[opponent.currentAction][opponent.frameIndex],opponent.posX+step+opponent.width)<=GameScreen.screenW) {
					if (!(game.boardX+game.shiftX+step>0)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Scrolls the stage instead of moving this fighter. In mode 0 shiftX moves by 1; when the
	 * scroll is refused, the fighter is pinned to the screen edge and its walk frame resets. In
	 * versus mode the opponent shifts by step along with the board, which closes the gap between
	 * the two fighters.
	 */
	public boolean tryMove(boolean b) {
		if (b) {//facingRight
			if (game.mode==0) {
				if (-(game.boardX+game.shiftX-step)+GameScreen.screenW<=game.backdrop.tileWidth) {
					game.shiftX--;
					return true;
				}else{
					frameIndex=0;
					posX=GameScreen.screenW-width;
				}
			}else{
				if (Math.min(opponent.posX-step-opponent.frameOffsets[opponent.currentAction][opponent.frameIndex],opponent.posX-step)>=0) {
					if (-(game.boardX+game.shiftX-step)+GameScreen.screenW<=game.backdrop.tileWidth) {
						opponent.posX-=step;
						game.shiftX-=step;
						return true;
					}
				}
			}
		}else{
			if (game.mode==0) {
				if (!(game.boardX+game.shiftX+step>0)) {
					game.shiftX++;
					return true;
				}else{
					frameIndex=0;
					posX=0;
				}
			}else{
				if (Math.max(opponent.posX+step+opponent.width-opponent.frameOffsets[opponent.currentAction][opponent.frameIndex],opponent.posX+step+opponent.width)<=GameScreen.screenW) {
					if (!(game.boardX+game.shiftX+step>0)) {
						opponent.posX+=step;
						game.shiftX+=step;
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns false when the action is rejected. A CPU blocked by needsRedraw gets true with no
	 * change, so the request is silently swallowed. The checks run in order: negative action,
	 * invalid frame data, stun restriction, then the input gate.
	 */
	public boolean setAction(int action) {
		if (game.mode==0) {
			facingRight=true;
		}
		if (action<0) {
			return false;
		}
		if (!frameValid[action]) {
			return false;
		}
		// While game.stunTimer is nonzero, the CPU can only idle, crouch, crouch punch or crouch
		// kick.
		if (action!=actionIdle && !isPlayer && game.stunTimer!=0) {
			if (action!=actionCrouchPunch && action!=actionCrouchKick && action!=actionCrouch) {
				return false;
			}
		}
		// The player needs game.inputReady; the CPU needs game.needsRedraw.
		if (isPlayer && !game.inputReady || !isPlayer && !game.needsRedraw) {
			if (isPlayer) {
				return false;
			}
			return true;
		}
		// Walk, jump, block and special side effects apply only on the ground.
		if (jumpTimer==0) {
		if(action==actionMoveFwd){
			if (game.mode==0) {
			}
			// If the walk stays on screen, the fighter steps only when within 32 pixels of the
			// opponent in versus mode; otherwise updateFrame moves it by frame offsets. At the
			// edge the stage scrolls instead, and if that fails the fighter drops to idle.
			if((posX+frameOffsets[currentAction][frameIndex]+width)<=GameScreen.screenW){
				if(game.mode!=0 && (Math.abs(posX-opponent.posX)<32)){
					posX+=step;
				}
			}else{
				if (!tryMove(true)) {
					currentAction=actionIdle;
					pendingAction=false;
					return false;
				}
			}
		}else if(action==actionMoveBack){
			if (game.mode==0) {
			}
			if((posX-frameOffsets[currentAction][frameIndex])>=0){
				if(game.mode!=0 && (Math.abs(posX-opponent.posX)<32)){
					posX-=step;
				}
			}else{
				if (!tryMove(false)) {
					currentAction=actionIdle;
					pendingAction=false;
					frameIndex=0;
					return false;
				}
			}
		}else if(action==actionJump){
			// Starts the jump arc that update advances by accel each tick.
			jumpTimer=accel;
			delayCounter=0;
			verticalOffset=0;
		}else if(action==actionBlock){
			// Holds the block for blockTime ticks through recoverTimer.
			recoverTimer=blockTime;
		}else if(action==actionSpecial){
			// The special action plays as idle and sets blocking, which makes update run
			// handleProximity.
			action=actionIdle;
			blocking=true;
		}}
		// Setting frameIndex to -1 makes updateFrame's increment land on frame 0 and apply its
		// offset. Repeating the current action does not restart it.
		if(currentAction!=action){
			currentAction=action;
			frameIndex=-1;
			updateFrame();
		}
		return true;
	}
	
	/**
	 * First chooses stateInterval, the ticks per frame: 2 for guardAction and walking, 1 for
	 * attack codes 5 to 10 and for the dodge, and 4 otherwise. Then it advances frameIndex and
	 * applies the frame's horizontal offset.
	 */
	public void updateFrame() {
		if (currentAction==guardAction) {
			stateInterval=2;
		}else{
			if (currentAction==actionIdle) {
				stateInterval=4;
			}
			if (currentAction>=actionPunchHigh && currentAction<=actionPunchMid) {
				stateInterval=1;
			}else if (currentAction==actionMoveFwd || currentAction==actionMoveBack) {
				stateInterval=2;
			}else if (currentAction==actionDodge) {
				stateInterval=1;
			}else if (currentAction==actionJump) {
				stateInterval=4;
			}else{
				stateInterval=4;
			}
		}
		++frameIndex;
		// At the end of an animation, a zero repeat loops back to frame 0. Otherwise the last
		// frame is held and hitstunTimer is armed with the repeat count, but only if it is not
		// already running.
		if(frameIndex>=spriteFrames[currentAction].length){
			if(frameRepeat[currentAction]==0){
				frameIndex=0;
			}else{
				if (hitstunTimer==0) {
					hitstunTimer=frameRepeat[currentAction];
				}
				--frameIndex;
			}
			if (recoverTimer==0 && currentAction==actionBlock) {
			}
		}
		// While 4 or 6 is held, the fighter cannot walk and is at a screen edge, the walk
		// animation restarts at frame 0.
		if (game.keyHeld) {
		if (game.keyCode==Canvas.KEY_NUM4 || game.keyCode==Canvas.KEY_NUM6) {
		   if (!canWalk(facingRight)) {
		       if (posX<=0 || posX+width>=GameScreen.screenW) {
			   frameIndex=0;
		       }
		   }
		}
		}
		// Frame offsets move the fighter only when the result stays on screen and either mode is 0
		// or the fighters are at least 32 pixels apart; closer walking is handled by setAction.
		// For example, facing right with a punch frame offset of 3 adds 3 to posX, while walking
		// back subtracts it.
		if(facingRight){
			if(posX+frameOffsets[currentAction][frameIndex]>=0 && posX-frameOffsets[currentAction][frameIndex]+width<=GameScreen.screenW){
				if(game.mode==0 || (Math.abs(posX-opponent.posX)>=32)){
					if(currentAction==actionMoveBack){
						posX-=frameOffsets[currentAction][frameIndex];
					}else{
						posX+=frameOffsets[currentAction][frameIndex];
					}
				}
			}
		}else{
			if(posX+frameOffsets[currentAction][frameIndex]+widthOffset>=0 && posX-frameOffsets[currentAction][frameIndex]+width<=GameScreen.screenW){
				if(game.mode==0 || (Math.abs(posX-opponent.posX)>=32)){
					if(currentAction==actionMoveFwd){
						posX+=frameOffsets[currentAction][frameIndex];
					}else{
						posX-=frameOffsets[currentAction][frameIndex];
					}
				}
			}
		}
	}
	
	/**
	 * Compares comboSeq with the opponent's history from oldest to newest. With historyIndex 1 it
	 * reads indices 2, 0, 1. On a full match it sets idleTimer to 10, marks this fighter airborne
	 * and spends energyCostA (50) of its own energy. Callers here ignore the return value.
	 */
	public boolean triggerCombo() {
		if (game.mode==0) {
			return false;
		}
		int i=0;
		while (i<historySize) {
			if (comboSeq[i]!=opponent.history[(opponent.historyIndex+1+i)%historySize]) {
				return false;
			}
			i++;
		}
		game.idleTimer=10;
		airborne=true;
		energy-=energyCostA;
		return true;
	}
	
	/**
	 * Applies this fighter's current attack to the opponent, but only when the game reports reach
	 * for this side. The outcome depends on the vertical gap opponentTop-posY measured against
	 * thirds of height, the attack type and the opponent's stance. With height 32, gaps above 21
	 * form the low band, 11 to 21 the middle band, and 10 or less the top band.
	 */
	public void resolveHitA() {
		if (game.mode==0) {
			return;
		}
		boolean b;
		if (isPlayer) {
			b=game.leftReaches;
		}else{
			b=game.rightReaches;
		}
		if (!b) {
			return;
		}
		if (isPlayer && Math.abs(opponent.posX-posX)>=Math.min(width,opponent.width)*2/3) {
		}
		// A pending leftThreat absorbs the player's hit: it clears the threat and delay, signals
		// the CPU and deals no damage.
		if (isPlayer) {
			if (game.leftThreat) {
				game.leftThreat=false;
				game.clearDelay=0;
				game.needsRedraw=true;
				return;
			}
			// Lets the opponent check its combo against this fighter's recent actions; a match
			// makes the opponent airborne and costs it energy.
			opponent.triggerCombo();
		}
		if (airborne && !isPlayer) {
			return;
		}
		// Random miss for the player while idleTimer is -1 or 0 and the opponent is grounded.
		if (isPlayer && game.idleTimer<=0 && game.idleTimer>=-1 && !opponent.airborne) {
			if (game.randomInt(101)<aiChance) {
				return;
			}
		}
		int opponentTop=opponent.posY;
		// There is no contact when a jumping fighter is entirely clear above or below the other,
		// or when both are jumping.
		if (posY+height<opponentTop && jumpTimer!=0 || posY>opponentTop+opponent.height && opponent.jumpTimer!=0) {
			return;
		}
		if (opponent.jumpTimer!=0 && jumpTimer!=0) {
			return;
		}
		// In each hit branch, the player plays sound 3 and the CPU plays sound 4 and vibrates.
		// knockbackTimer is the damage value times a multiplier that is 0 for player hits during
		// game.stunTimer. hitLevel -1, 0 or 1 selects the offset column 1+hitLevel. A CPU hit
		// disables player input until the knockback ends.
		if (opponentTop-posY>2*height/3 && (currentAction==actionPunchLow || currentAction==actionPunchMid) && opponent.currentAction!=actionCrouch) {
			if (isPlayer) {game.soundPlayer.play(3);}else{game.soundPlayer.play(4);game.soundPlayer.vibrate(100,100);}
			opponent.energy-=punchCost;
			opponent.knockbackTimer=(byte)(damageBase*(isPlayer?(game.stunTimer==0?1:0):1));
			opponent.cooldown=stunDuration;
			opponent.hitLevel=1;
			if (isPlayer) {
				// A player hit counts toward lineScoreA unless hitFlag is set or character 8 has a
				// projectile out, in which case it sets lineCleared.
				if (game.hitFlag || (character==8 && hitting)) {
					game.lineCleared=true;
				}else{
					game.lineScoreA++;
				}
			}else{
				game.inputReady=false;
			}
			afterHit();
		}else if (opponentTop-posY>height/3 && opponentTop-posY<=2*height/3) {
			if ((currentAction==actionPunchLow || currentAction==actionPunchMid) && opponent.currentAction!=actionCrouchPunch) {
				if (isPlayer) {game.soundPlayer.play(3);}else{game.soundPlayer.play(4);game.soundPlayer.vibrate(100,100);}
				opponent.energy-=punchCost;
				opponent.knockbackTimer=(byte)(damageBase*(isPlayer?(game.stunTimer==0?1:0):1));
				opponent.cooldown=stunDuration;
				opponent.hitLevel=0;
				if (isPlayer) {
					if (game.hitFlag || (character==8 && hitting)) {
						game.lineCleared=true;
					}else{
						game.lineScoreA++;
					}
				}else{
					game.inputReady=false;
				}
				afterHit();
			}else if((currentAction==actionKickLow || currentAction==actionKickMid) && opponent.currentAction!=actionCrouch){
				if (isPlayer) {game.soundPlayer.play(3);}else{game.soundPlayer.play(4);game.soundPlayer.vibrate(100,100);}
				opponent.energy-=energyCostC;
				opponent.knockbackTimer=(byte)(damageBase*(isPlayer?(game.stunTimer==0?1:0):1));
				opponent.cooldown=stunDuration;
				opponent.hitLevel=-1;
				if (isPlayer) {
					if (game.hitFlag || (character==8 && hitting)) {
						game.lineCleared=true;
					}else{
						game.lineScoreA++;
					}
				}else{
					game.inputReady=false;
				}
				afterHit();
			}
		}else if(opponentTop-posY<=height/3 && opponent.currentAction==actionCrouch && (currentAction==actionPunchHigh || currentAction==actionKickHigh)) {
		}else if((currentAction==actionPunchHigh || currentAction==actionKickHigh) && (opponent.currentAction!=actionBlock || !cancelable[opponent.character-1])) {
			if (isPlayer) {game.soundPlayer.play(3);}else{game.soundPlayer.play(4);game.soundPlayer.vibrate(100,100);}
			opponent.energy-=energyCostB;
			opponent.knockbackTimer=(byte)(damageBase*(isPlayer?(game.stunTimer==0?1:0):1));
			opponent.cooldown=stunDuration;
			opponent.hitLevel=-1;
			if (isPlayer) {
				if (game.hitFlag || (character==8 && hitting)) {
					game.lineCleared=true;
				}else{
					game.lineScoreA++;
				}
			}else{
				game.inputReady=false;
			}
			afterHit();
		}else if(opponentTop-posY<=height/3 && opponent.currentAction==actionCrouchPunch && (currentAction==actionKickLow || currentAction==actionKickMid)) {
		}else if((currentAction==actionKickLow || currentAction==actionKickMid) && (opponent.currentAction!=actionBlock || !cancelable[opponent.character-1])) {
			if (isPlayer) {game.soundPlayer.play(3);}else{game.soundPlayer.play(4);game.soundPlayer.vibrate(100,100);}
			opponent.energy-=energyCostC;
			// Uses chargeDamage (5) for knockback, so a player kick outside a stun pushes the
			// opponent for 5 ticks of dashDistance (5) pixels each, 25 in all.
			opponent.knockbackTimer=(byte)(chargeDamage*(isPlayer?(game.stunTimer==0?1:0):1));
			opponent.cooldown=stunDuration;
			opponent.hitLevel=0;
			if (isPlayer) {
				if (game.hitFlag || (character==8 && hitting)) {
					game.lineCleared=true;
				}else{
					game.lineScoreA++;
				}
			}else{
				game.inputReady=false;
			}
			afterHit();
		}else if(opponentTop-posY<=height/3 && opponent.currentAction==actionCrouchKick && (currentAction==actionPunchLow || currentAction==actionPunchMid)) {
		}else if((currentAction==actionPunchLow || currentAction==actionPunchMid)) {
			if (isPlayer) {game.soundPlayer.play(3);}else{game.soundPlayer.play(4);game.soundPlayer.vibrate(100,100);}
			opponent.energy-=punchCost;
			// Uses kickDamage (7) for knockback on this fall-through punch branch.
			opponent.knockbackTimer=(byte)(kickDamage*(isPlayer?(game.stunTimer==0?1:0):1));
			opponent.cooldown=stunDuration;
			opponent.hitLevel=1;
			if (isPlayer) {
				if (game.hitFlag || (character==8 && hitting)) {
					game.lineCleared=true;
				}else{
					game.lineScoreA++;
				}
			}else{
				game.inputReady=false;
			}
			afterHit();
		}
	}

	/**
	 * Same rules as resolveHitA but without the reach check. update calls it when the opponent's
	 * projectile connects.
	 */
	public void resolveHitB() {
		if (game.mode==0) {
			return;
		}
		if (isPlayer) {
		}
		if (isPlayer) {
			if (game.leftThreat) {
				game.leftThreat=false;
				game.clearDelay=0;
				game.needsRedraw=true;
				return;
			}
			opponent.triggerCombo();
		}
		if (airborne && !isPlayer) {
			return;
		}
		if (isPlayer && game.idleTimer<=0 && game.idleTimer>=-1 && !opponent.airborne) {
			if (game.randomInt(101)<aiChance) {
				return;
			}
		}
		int opponentTop=opponent.posY;
		if (posY+height<opponentTop && jumpTimer!=0 || posY>opponentTop+opponent.height && opponent.jumpTimer!=0) {
			return;
		}
		if (opponent.jumpTimer!=0 && jumpTimer!=0) {
			return;
		}
		if (opponentTop-posY>2*height/3 && (currentAction==actionPunchLow || currentAction==actionPunchMid) && opponent.currentAction!=actionCrouch) {
			if (isPlayer) {game.soundPlayer.play(3);}else{game.soundPlayer.play(4);game.soundPlayer.vibrate(100,100);}
			opponent.energy-=punchCost;
			opponent.knockbackTimer=(byte)(damageBase*(isPlayer?(game.stunTimer==0?1:0):1));
			opponent.cooldown=stunDuration;
			opponent.hitLevel=1;
			if (isPlayer) {
				if (game.hitFlag || (character==8 && hitting)) {
					game.lineCleared=true;
				}else{
					game.lineScoreA++;
				}
			}else{
				game.inputReady=false;
			}
			afterHit();
		}else if (opponentTop-posY>height/3 && opponentTop-posY<=2*height/3) {
			if ((currentAction==actionPunchLow || currentAction==actionPunchMid) && opponent.currentAction!=actionCrouchPunch) {
				if (isPlayer) {game.soundPlayer.play(3);}else{game.soundPlayer.play(4);game.soundPlayer.vibrate(100,100);}
				opponent.energy-=punchCost;
				opponent.knockbackTimer=(byte)(damageBase*(isPlayer?(game.stunTimer==0?1:0):1));
				opponent.cooldown=stunDuration;
				opponent.hitLevel=0;
				if (isPlayer) {
					if (game.hitFlag || (character==8 && hitting)) {
						game.lineCleared=true;
					}else{
						game.lineScoreA++;
					}
				}else{
					game.inputReady=false;
				}
				afterHit();
			}else if((currentAction==actionKickLow || currentAction==actionKickMid) && opponent.currentAction!=actionCrouch){
				if (isPlayer) {game.soundPlayer.play(3);}else{game.soundPlayer.play(4);game.soundPlayer.vibrate(100,100);}
				opponent.energy-=energyCostC;
				opponent.knockbackTimer=(byte)(damageBase*(isPlayer?(game.stunTimer==0?1:0):1));
				opponent.cooldown=stunDuration;
				opponent.hitLevel=-1;
				if (isPlayer) {
					if (game.hitFlag || (character==8 && hitting)) {
						game.lineCleared=true;
					}else{
						game.lineScoreA++;
					}
				}else{
					game.inputReady=false;
				}
				afterHit();
			}
		}else if(opponentTop-posY<=height/3 && opponent.currentAction==actionCrouch && (currentAction==actionPunchHigh || currentAction==actionKickHigh)) {
		}else if((currentAction==actionPunchHigh || currentAction==actionKickHigh) && (opponent.currentAction!=actionBlock || !cancelable[opponent.character-1])) {
			if (isPlayer) {game.soundPlayer.play(3);}else{game.soundPlayer.play(4);game.soundPlayer.vibrate(100,100);}
			opponent.energy-=energyCostB;
			opponent.knockbackTimer=(byte)(damageBase*(isPlayer?(game.stunTimer==0?1:0):1));
			opponent.cooldown=stunDuration;
			opponent.hitLevel=-1;
			if (isPlayer) {
				if (game.hitFlag || (character==8 && hitting)) {
					game.lineCleared=true;
				}else{
					game.lineScoreA++;
				}
			}else{
				game.inputReady=false;
			}
			afterHit();
		}else if(opponentTop-posY<=height/3 && opponent.currentAction==actionCrouchPunch && (currentAction==actionKickLow || currentAction==actionKickMid)) {
		}else if((currentAction==actionKickLow || currentAction==actionKickMid) && (opponent.currentAction!=actionBlock || !cancelable[opponent.character-1])) {
			if (isPlayer) {game.soundPlayer.play(3);}else{game.soundPlayer.play(4);game.soundPlayer.vibrate(100,100);}
			opponent.energy-=energyCostC;
			opponent.knockbackTimer=(byte)(chargeDamage*(isPlayer?(game.stunTimer==0?1:0):1));
			opponent.cooldown=stunDuration;
			opponent.hitLevel=0;
			if (isPlayer) {
				if (game.hitFlag || (character==8 && hitting)) {
					game.lineCleared=true;
				}else{
					game.lineScoreA++;
				}
			}else{
				game.inputReady=false;
			}
			afterHit();
		}else if(opponentTop-posY<=height/3 && opponent.currentAction==actionCrouchKick && (currentAction==actionPunchLow || currentAction==actionPunchMid)) {
		}else if((currentAction==actionPunchLow || currentAction==actionPunchMid)) {
			if (isPlayer) {game.soundPlayer.play(3);}else{game.soundPlayer.play(4);game.soundPlayer.vibrate(100,100);}
			opponent.energy-=punchCost;
			opponent.knockbackTimer=(byte)(kickDamage*(isPlayer?(game.stunTimer==0?1:0):1));
			opponent.cooldown=stunDuration;
			opponent.hitLevel=1;
			if (isPlayer) {
				if (game.hitFlag || (character==8 && hitting)) {
					game.lineCleared=true;
				}else{
					game.lineScoreA++;
				}
			}else{
				game.inputReady=false;
			}
			afterHit();
		}
		
		
	}
	
	/**
	 * With reactionDelay 8, idleRoll 0, distance 30 and step 2, (8-30)/2 = -11, which is below -7,
	 * so the fighter walks toward the opponent. Integer division truncates, so differences from
	 * -15 to 15 fall into the idle zone. A collision always backs the fighter away.
	 */
	public void aiMove() {
		if(game.collided){
			setAction((facingRight)?actionMoveBack:actionMoveFwd);
		}else if((reactionDelay+game.idleRoll-game.distance)/step<-7){
			setAction((facingRight)?actionMoveFwd:actionMoveBack);
		}else if((reactionDelay+game.idleRoll-game.distance)/step>7){
			setAction((facingRight)?actionMoveBack:actionMoveFwd);
		}else{
			pendingAction=false;
			setAction(actionIdle);
		}
	}
	
	/**
	 * Block duration in ticks, copied into recoverTimer.
	 */
	byte blockTime=1;
	
	/**
	 * rangeFactor is 2 for opponents wider than 32 except character 2, and 5 otherwise. The
	 * threshold is min(width, opponent.width)*rangeFactor/10, so widths 48 and 32 give min(9,6)=6.
	 * The fighter approaches until it collides within that range; it then waits out any held
	 * attack and fires game.aiAttack once per needsRedraw.
	 */
	public void handleProximity() {
		if (game.mode==0) {
			return;
		}
		if (opponent.width>32 && opponent.character!=2) {
			rangeFactor=2;
		}else{
			rangeFactor=5;
		}
		if(!game.collided || (game.distance>=(Math.min(width*rangeFactor/scaleDivisor,opponent.width*rangeFactor/scaleDivisor)))){
			if(jumpTimer==0){
				setAction((facingRight)?actionMoveFwd:actionMoveBack);
			}
		}else if(hitstunTimer!=0){
			
		}else if(game.needsRedraw){
				game.aiAttackChosen=false;
				setAction(game.aiAttack);
				blocking=false;
				game.needsRedraw=false;
				game.tickCounter=0;
		}
	}
	
	/**
	 * Clamps posX to the screen and draws the body unless the death sprite is showing. While
	 * cooldown runs in versus mode it places the hit effect; finally it draws the projectile if
	 * one is out.
	 */
	public void render() {
		if (posX<0) {
			posX=0;
		}
		if (posX+width>=GameScreen.screenW) {
			posX=GameScreen.screenW-width;
		}
		bodySprite.setPosition(posX,posY+verticalOffset);
		bodySprite.setFrame(spriteFrames[currentAction][frameIndex]);
		if (!deathSprite.isVisible()) {
		bodySprite.setVisible(true);
		bodySprite.draw();
		}
		if (cooldown!=0) {
			if (game.mode!=0) {
			// Captures the opponent's jump height once, when the cooldown starts, so the effect
			// stays at the height where the hit landed.
			if (offsetLatched) {
				offsetX=opponent.verticalOffset;
				offsetLatched=false;
			}
			// For character 1 with hitLevel 0 facing right, the effect sits at posX+16 and posY+9
			// plus the offsets. Facing left mirrors x as width-16.
			effectSprite.setPosition(posX+(facingRight?xOffsets[character-1][1+hitLevel]:width-xOffsets[character-1][1+hitLevel]),posY+yOffsets[character-1][1+hitLevel]+verticalOffset+offsetX);
			}
		}else{
			offsetLatched=true;
		}
		if (hitting||dying) {
			sprite.setVisible(true);
			sprite.draw();
		}
	}
	
	public void hideSprites() {
		sprite.setVisible(false);
		bodySprite.setVisible(false);
		deathSprite.setVisible(false);
	}
	
	/**
	 * One body box and one attack box per sprite frame, indexed by bodySprite.frame; 18 covers the
	 * largest spriteFrameCounts entry.
	 */
	byte[][] bodyBoxes=new byte[18][4];
	byte[][] attackBoxes=new byte[18][4];
	boolean[] attackBoxActive=new boolean[18];
	
	/**
	 * Inclusive rectangle test of point (boxX+pointX, boxY+pointY) against [x1,y1,x2,y2] shifted
	 * by (offsetX, offsetY). For example, {2,4,20,30} with offset (100,50) accepts x from 102 to
	 * 120 and y from 54 to 80.
	 */
	boolean inHitbox(byte[] hitbox,int boxX,int boxY,int pointX,int pointY,int offsetX,int offsetY) {
		if (boxX+pointX>=hitbox[0]+offsetX && boxX+pointX<=hitbox[2]+offsetX) {
			if (boxY+pointY>=hitbox[1]+offsetY && boxY+pointY<=hitbox[3]+offsetY) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Tests the top-left corner of the opponent's projectile against this fighter's body box for
	 * the current frame, mirrored through game.mirrorBox when facing left.
	 */
	public boolean inAttackRange() {
		if (game.mode==0) {
			return false;
		}
		if (!opponent.hitting) {
			return false;
		}
		if (facingRight) {
			return inHitbox(bodyBoxes[bodySprite.frame],opponent.sprite.screenX,opponent.sprite.screenY,0,0,posX,posY);
		}else{
			return inHitbox(game.mirrorBox(bodyBoxes[bodySprite.frame],bodySprite.tileWidth),opponent.sprite.screenX,opponent.sprite.screenY,0,0,posX,posY);
		}
	}
	
	public boolean isBusy() {
		return jumpTimer!=0 || knockbackTimer!=0;
	}
	
	/**
	 * b is an action code. If a projectile is already out, an attack code only resets this fighter
	 * to idle frame 0. Otherwise a code found in animIndex launches the projectile at the front
	 * edge. High attacks start at the top; low and mid kicks start 1/5 down and low and mid
	 * punches 3/5 down, which is 6 and 19 for height 32.
	 */
	public void onHit(int b) {
		if (hitting||dying){
			for (int i=0;i<animIndex.length;i++) {
				if (animIndex[i]==b) {
					currentAction=actionIdle;
					frameIndex=0;
				}
			}
		}
		for (int i=0;i<animIndex.length;i++) {
			if (b==animIndex[i]) {
				if (!hitting) {
					hitting=true;
					animFrame=0;
					hitType=indexMap[b];
					if (facingRight) {
						sprite.screenX=posX+width;
					}else{
						sprite.screenX=posX;
					}
					if ((b==actionPunchHigh) || (b==actionKickHigh)) {
						sprite.screenY=posY;
					}else if ((b==actionKickLow) || (b==actionKickMid)) {
						sprite.screenY=posY+height*1/5;
					}else if ((b==actionPunchLow) || (b==actionPunchMid)) {
						sprite.screenY=posY+height*3/5;
					}
					if (facingRight) {
						facingLeft=false;
					}else{
						facingLeft=true;
					}
				}
			}
		}
		if (hitting) {
		}
	}
	
	/**
	 * True when the opponent's projectile has come within width/3 (10 for width 32) of this
	 * fighter's near edge, measured by the direction the projectile travels.
	 */
	public boolean isOpponentInRange() {
		if (game.mode==0) {
			return false;
		}
		if (opponent.facingLeft) {
			if (opponent.sprite.screenX-posX<width*1/3) {
				return true;
			}
		}else{
			if (posX+width-(opponent.sprite.screenX+opponent.sprite.tileWidth)<width*1/3) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The projectile ends once it is fully off screen. With frameCount 3 and a frame change every
	 * 2 ticks, the animation cycles every 6 ticks.
	 */
	public void updateProjectile() {
		sprite.screenX+=(facingLeft?-1:1)*moveSpeed;
		if (sprite.screenX<-sprite.tileWidth || sprite.screenX>GameScreen.screenW) {
			hitting=false;
			dying=false;
		}
		moveTick++;
		// advance the projectile animation every second tick
		if (moveTick>=2) {
			moveTick=0;
			animFrame++;
			if (animFrame>=frameCount) {
				animFrame=0;
			}
		}
		sprite.setFrame(animFrame);
	}
	
	/**
	 * Per-tick order: proximity AI, movement AI, the knockout check (which returns early), facing,
	 * cooldown, knockback, incoming projectile, own projectile, held-attack timer, block timer,
	 * animation pacing, then the jump arc.
	 */
	public void update() {
		if (blocking) {
			handleProximity();
		}
		if (pendingAction) {
			aiMove();
		}
		// A knockout draws the death sprite at half height, sets game.knockedOut and starts the
		// next round, since bodyHeight ends at 0.
		if (energy<=0) {
			deathSprite.setPosition(posX,posY+(height>>1));
			deathSprite.setFrame(0);
			deathSprite.setVisible(true);
			deathSprite.draw();
			energy=0;
			bodyHeight--;
			bodyHeight=0;
			game.knockedOut=true;
			if (game.mode!=0) {
			}
			if (bodyHeight==0) {
				game.nextRound();
			}
			return;
		}
		// 8192 mirrors the sprite horizontally
		if (facingRight) {
			bodySprite.setAlpha(0);
		}else{
			bodySprite.setAlpha(8192);
		}
		if (cooldown!=0) {
			cooldown--;
		}
		// Knockback always applies to the player, but to the CPU only outside attack codes 5 to
		// 10. Each tick pushes the fighter dashDistance pixels away from its facing, or scrolls
		// the stage at an edge. When the timer ends, it reopens that side's input gate and returns
		// to idle or jump.
		if (knockbackTimer!=0 && (!isPlayer && (currentAction<=4 || currentAction>10) || isPlayer)) {
			currentAction=actionDodge;
			frameIndex=0;
			if (posX+dashDistance+width<=GameScreen.screenW && posX-dashDistance>0) {
				posX+=(facingRight?-1:1)*dashDistance;
			}else{
				tryMove(!facingRight);
			}
			knockbackTimer--;
			if (knockbackTimer==0) {
				airborne=false;
				if (!isPlayer) {
					game.needsRedraw=true;
				}else{
					game.inputReady=true;
				}
				if (jumpTimer==0) {
					setAction(actionIdle);
				}else{
					setAction(actionJump);
				}
			}
		}
		// The CPU reacts through game.aiReact while the opponent's currentAction is briefly
		// swapped to the projectile's attack, so the reaction sees that attack. The swap is then
		// undone.
		if (game.mode!=0 && opponent.hitting && inAttackRange()) {
			if (!game.leftThreat && !isPlayer) {
				int action=opponent.currentAction;
				opponent.currentAction=opponent.animIndex[opponent.hitType];
				game.aiReact();
				opponent.currentAction=action;
			}
			// The projectile is consumed and scored as the attack that launched it.
			if (isOpponentInRange()) {
				opponent.hitting=false;
				int action=opponent.currentAction;
				opponent.currentAction=opponent.animIndex[opponent.hitType];
				opponent.resolveHitB();
				opponent.currentAction=action;
				// With a pending clearDelay and an opponent not holding an attack, this clears the
				// threat. If pauseTimer is set and the opponent is grounded, the opponent strikes
				// back through resolveHitA; the opponent then goes idle.
				if (isPlayer && game.clearDelay!=0 && opponent.hitstunTimer==0) {
					if (opponent.recoverTimer!=0) {
						recoverTimer=0;
						game.needsRedraw=true;
					}
					game.clearDelay=0;
					game.needsRedraw=true;
					game.leftThreat=false;
					if (game.pauseTimer!=0 && !opponent.airborne) {
						opponent.resolveHitA();
						game.pauseTimer=0;
						game.idleTimer=game.resetIdle;
					}
					opponent.setAction(actionIdle);
				}
			}
		}
		if (hitting||dying) {
			updateProjectile();
		}
		if (hitstunTimer!=0) {
			hitstunTimer--;
			// the attack lands halfway through the hold time
			if (hitstunTimer==frameRepeat[currentAction]>>1) {
				// For example, frameRepeat 8 arms the timer at 8, and the fourth decrement reaches
				// 4 and fires the attack. An airborne fighter launches but deals no direct hit.
				onHit(currentAction);
				if (!airborne) {
					resolveHitA();
				}
				if (game.mode!=0 && isPlayer && game.clearDelay!=0 && opponent.hitstunTimer==0) {
					if (opponent.recoverTimer!=0) {
						recoverTimer=0;
						game.needsRedraw=true;
					}
					game.clearDelay=0;
					game.needsRedraw=true;
					hitting=false;
					dying=false;
					if (game.pauseTimer!=0 && !opponent.airborne) {
						opponent.resolveHitA();
						game.pauseTimer=0;
						game.idleTimer=game.resetIdle;
					}
					opponent.setAction(actionIdle);
				}
			}
			// When the hold ends, the player's input reopens. The CPU instead arms pauseTimer,
			// decrements idleTimer and records it in resetIdle.
			if (hitstunTimer==0) {
				if (isPlayer) {
					game.inputReady=true;
				}else{
					game.pauseTimer=game.spawnDelay;
					game.idleTimer--;
					game.resetIdle=game.idleTimer;
					game.needsRedraw=true;
				}
				if (jumpTimer!=0) {
					setAction(actionJump);
				}else{
					setAction(actionIdle);
				}
			}
		}
		if (recoverTimer!=0) {
			recoverTimer--;
			// When the block expires, the CPU returns to idle and signals for its next decision.
			if (!isPlayer && recoverTimer==0) {
				game.needsRedraw=true;
				setAction(actionIdle);
			}
		}
		// The animation advances once every stateInterval ticks.
		if (++stateTick>=stateInterval) {
			updateFrame();
			stateTick=0;
		}
		if (jumpTimer!=0) {
			// jumpTimer counts up to the apex, then continues from the negated value back to zero
			if (jumpTimer>=stallLimit) {
				// With accel 6 and stallLimit 36, the arc rises 5 ticks (offset -30) and then
				// falls 5 ticks back to 0. The byte cast keeps the negated value in range.
				jumpTimer=(byte)-jumpTimer;
			}
			jumpTimer+=accel;
			if (game.mode==0) {
				if (jumpTimer!=0 && jumpTimer<=0 && jumpTimer<0) {
				}
			}else if (Math.abs(jumpTimer)>Math.abs(opponent.jumpTimer) && jumpTimer!=0 && jumpTimer<=0 && jumpTimer<0) {
			}
			// Both bounds together mean jumpTimer is exactly zero, the landing tick.
			if (jumpTimer<=0 && jumpTimer>=0) {
				verticalOffset=0;
			}else if (jumpTimer>0) {
				verticalOffset-=accel;
			}else if (jumpTimer<0) {
				verticalOffset+=accel;
			}
			// Drifts 2 pixels on a movement tick, reversed when game.jumpingBack is set, and
			// scrolls the stage at an edge.
			if (delayCounter==0) {
				if (facingRight) {
					if (posX+2+width<=GameScreen.screenW) {
						if (game.jumpingBack) {
							posX-=2;
						}else{
							posX+=2;
						}
					}else if (tryMove(true)) {
					}
				}else if (posX-2>=0) {
					if (game.jumpingBack) {
						posX+=2;
					}else{
						posX-=2;
					}
				}else if (tryMove(false)) {
				}
				delayCounter=delayMax;
			}else{
				delayCounter--;
			}
			// On landing the CPU returns to idle only when clearDelay is zero.
			if (jumpTimer==0 && (game.clearDelay==0 && !isPlayer || isPlayer)) {
				game.needsRedraw=true;
				setAction(actionIdle);
			}
		}
	}
	
	/**
	 * 1-based index into every per-character table.
	 */
	public byte character;
	public byte frameTotal;
	/**
	 * Per action: 0 loops the animation, and any other value is the hold count for hitstunTimer.
	 */
	public byte[] frameRepeat;
	/**
	 * Action codes read from the data file; onHit only launches projectiles for codes listed here.
	 */
	public byte[] animIndex;
	public int[][] spriteFrames;
	public boolean[] frameValid;
	public int[][] frameOffsets;
	/**
	 * Index into frameValid, spriteFrames, frameOffsets and frameRepeat.
	 */
	public int currentAction;
	public int frameIndex;
	public int posX;
	public int posY;
	public int hitCount;
	
	public int maxEnergy=250;
	public int energy;
	/**
	 * Must be set before any versus-mode method runs, since those methods dereference it.
	 */
	public Fighter opponent;
	public byte height=32;
	public byte width=32;
	public byte widthOffset=0;
	/**
	 * Counts down after being hit; while it is nonzero, render places the hit effect.
	 */
	public int cooldown;
	public int stunDuration=5;
	/**
	 * Takes -1, 0 or 1 and selects a column of xOffsets and yOffsets.
	 */
	public byte hitLevel;
	public byte recoveryTime=12;
	int stateInterval=10;
	int guardAction;
	
	/**
	 * Pixels per walk step and per versus scroll.
	 */
	byte step=2;
	/**
	 * Both the per-tick jump height change and the jumpTimer increment.
	 */
	byte accel=6;
	
	/**
	 * Remaining knockback ticks; isBusy reports true while they run.
	 */
	public byte knockbackTimer;
	public byte dashDistance=5;

	/**
	 * Multipliers that give knockback length in ticks.
	 */
	public byte damageBase=2;
	public byte chargeDamage=5;
	public byte kickDamage=7;
	
	/**
	 * Energy removed per hit type; energyCostA is what triggerCombo charges the fighter that
	 * completes a combo.
	 */
	public byte energyCostA=50;
	public byte energyCostB=50;
	public byte energyCostC=35;
	public byte punchCost=25;
	
	public byte jumpTimer;
	public byte verticalOffset;
	
	/**
	 * Action codes indexing the per-action arrays; actionCrouchKick shares the value 3 with
	 * actionBlock.
	 */
	public static byte actionIdle=0,
		actionMoveFwd=1,
		actionMoveBack=2,
		actionBlock=3,
		actionJump=4,
		actionPunchHigh=5,
		actionKickLow=6,
		actionPunchLow=7,
		actionKickHigh=8,
		actionKickMid=9,
		actionPunchMid=10,
		actionCrouch=11,
		actionCrouchPunch=12,
		actionCrouchKick=actionBlock,
		actionSpecial=14,
		
		actionDodge=13;
	
	public byte bodyHeight;
	
	/**
	 * When set, update runs handleProximity each tick.
	 */
	public boolean blocking;
	/**
	 * When set, update runs aiMove each tick.
	 */
	public boolean pendingAction;
	
	public byte reactionDelay=8;
	/**
	 * Shared by every fighter and must be assigned before the first construction.
	 */
	public static GameScreen game;

	public TileMap bodySprite=null;
	public TileMap effectSprite=null;

	/**
	 * Ticks since the last frame advance, compared against stateInterval.
	 */
	private byte stateTick;
	public boolean facingRight;
	/**
	 * Remaining block ticks.
	 */
	private int recoverTimer;
	/**
	 * Counts down a held final frame; the attack fires at its midpoint.
	 */
	public byte hitstunTimer;
	private boolean isPlayer;
	
	public TileMap deathSprite;
	public boolean airborne;
	
	/**
	 * Sprite frame counts per character, passed to TileMap when the body sprite is built.
	 */
	public static final byte[] spriteFrameCounts={18,16,15,15,17,13,12,15};
	
	/**
	 * Per character: when true, a blocking defender of that character stops high attacks and
	 * kicks.
	 */
	public static boolean[] cancelable={true,false,true,true,false,false,false,false};
	
	/**
	 * Hit-effect x offsets per character, indexed by 1+hitLevel; yOffsets uses the same layout.
	 */
	public static int[][] xOffsets={
		{22,16,22},
		{22,22,28},
		{25,23,26},
		{25,23,26},
		{25,20,26},
		{22,20,27},
		{23,20,24},
		{12,12,19},
	};
	
	public static int[][] yOffsets={
		{0,9,18},
		{0,10,20},
		{0,11,22},
		{0,11,22},
		{0,10,23},
		{0,9,21},
		{0,12,22},
		{8,16,27},
	};
	
	public static byte[][] frameSizes={
		{32,32},
		{48,32},
		{32,32},
		{32,32},
		{48,32},
		{48,32},
		{48,32},
		{32,32},
	};
	
	int[] frameLengths={
		5,
		7,
		4,
		4,
		7,
		6,
		5,
		4,
	};
	
	/**
	 * jumpTimer value at which the rise turns into the fall.
	 */
	byte stallLimit=36;
	
	boolean offsetLatched=true;
	int offsetX=0;
	
	/**
	 * Counts ticks between projectile frame changes.
	 */
	int moveTick=0;

}
