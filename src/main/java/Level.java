/**
 * Manages a level's entities. loadLevel splits a byte buffer into 19-byte records and keeps three
 * copies of it: initial, backup and working. It also builds a box reaching 150 pixels around each
 * record's position. updateLogic and updateEntities spawn a record into a shared pool of 50
 * Monster objects when its box meets the screen, run the behaviour for its type, then move the
 * camera toward a target entity. renderEntities draws active entities sorted by vertical position,
 * and positions are fixed point with 8 fractional bits, so >>8 gives pixels. loadLevel must run
 * before the other instance methods, which use the arrays it allocates.
 */
public final class Level {

	/**
	 * Top-left corner of the view in pixels; moveCamera keeps both inside the map.
	 */
	static int  cameraX = 0;
	static int  cameraY = 0;
        
      /**
       * Pool size: at most 50 pool entities can be live at once, and entityTypes has the same
       * length.
       */
      private static int maxEntities = 50;
	private static Monster[] entityPool = new Monster[maxEntities];
    /**
     * slotOwner[s] is the record index using pool slot s, or -1 when free; restoreData searches it
     * to free the slots of dropped entities.
     */
    private static short[]  	slotOwner = new short[ maxEntities ];
    private static boolean[]  	slotUsed = new boolean[ maxEntities ];
    /**
     * One entry per record, null until spawned or preloaded; entry 0 is treated as the player
     * throughout.
     */
    static Monster[] entities;
	private static Monster tempEntity = new Monster();
	private static int    	entityCount;
	static SpriteSheet[]  	sheets;
	/**
	 * activeData is the copy entities load from, initialData keeps the loaded bytes and backupData
	 * is what restoreData copies back.
	 */
	private static byte[] 	activeData;
    private static byte[] 	initialData;
    private static byte[]   	backupData;
    private static int[]  	entityOffsets;
    /**
     * Per record {minX, minY, maxX, maxY} in pixels, used by isVisible.
     */
    private static int[][] 	entityBounds;
	/**
	 * Counted down by one on each eased camera step, stopping at 0.
	 */
	private static int 	shakeX;
	private static int  	shakeY;
        
        /**
         * First byte of each record, written at spawnCount, which loadLevel advances once per
         * record.
         */
        public static  int[] entityTypes = new int[maxEntities];
        public static  int spawnCount = 0;
        
	private int tempInt = 0;
	/**
	 * Scratch arrays for renderEntities' depth sort, sized per record by loadLevel.
	 */
	private int[] sortKeys;
	private int[] sortIndex;
	private int tempIndex = 0;
	private static boolean dirty=false;
	/**
	 * Camera position after the last move, compared in moveCamera to set GameCanvas.cameraMoving.
	 */
	private static int lastCameraX;
	private static int lastCameraY;
	static int  cameraMinX;
	static int  cameraMaxX;

	/**
	 * Each new Level fills the shared static pool with fresh Monster objects and marks every slot
	 * free.
	 */
	public Level(){
		for(int i=0; i<maxEntities; ++i){
			entityPool[i] = new Monster();
			slotOwner[i] = -1;
			slotUsed[i] = false;
		}
	}

	/**
	 * Takes the first free pool slot, marks it used, records which entity index owns it and loads
	 * that entity's record. With no free slot it returns null and the entity waits.
	 */
	private static Monster spawnEntity(int entryIndex){
		Monster result = null;

		// Linear scan, so the lowest free slot is always taken.
		for (int iii = 0;iii < maxEntities; iii++) {
			if (slotUsed[iii]) continue;
			slotOwner[iii] = (short)entryIndex;
			slotUsed[iii] = true;
			// Reset before loading so no field from the slot's previous owner survives.
			entityPool[iii].reset();
			result = entityPool[iii];
			break;
		}
		if (result == null) return null;

		// Once stored, later null checks on entities[entryIndex] see it as spawned and do not
		// spawn it again.
		entities[entryIndex] = result;
		result.loadFromBytes(activeData, entityOffsets[entryIndex]);
		return result;
	}

	/**
	 * Clears the sheets' images, drops entries above index 1 with stepCount 0, then marks every
	 * pool slot free. Entries 0 and 1, and those preloaded with stepCount 1, stay in place.
	 */
	public static void resetEntities(){
		if (sheets != null){
			for (int iii = 0;iii < sheets.length; iii++) {
                                System.out.println("i1 = "+iii);
				sheets[iii].image = null;
			}
        	}
		if (entities != null){
			for(int jj = 0;jj < entityCount; jj++){
				if (entities[jj] != null){
					// Indices 0 and 1, and entries whose stepCount is 1, are kept.
					if(jj>1&&entities[jj].stepCount==0){
					  entities[jj] = null;
					}
				}
			}
		}
		// Pool objects are not reset here; spawnEntity resets each one when it reuses it.
		for(int ii=0;ii<maxEntities;++ii){
            slotOwner[ii] = -1;
			slotUsed[ii] = false;
		}
	}

	/**
	 * Puts the level back to its loaded state: rebinds sheet images, restores both data copies,
	 * reloads the existing entities, spawns the visible gaps and snaps the camera to the player.
	 */
	public final void updateEntities(){
		for (int ii = 0; ii < sheets.length; ii++) {
                        System.out.println("j1 = "+ii);
			sheets[ii].updateImage();
		}
		// Reset the spare entity
		tempEntity.reset();
		// Reset the player entity
		entities[0].reset();
		// Restore the level data from the initial copy
		System.arraycopy(initialData, 0, activeData, 0, initialData.length);
		// Resetting backupData as well means a later restoreData also returns to the loaded state.
		System.arraycopy(initialData, 0, backupData, 0, initialData.length);

		// Reload every existing entity from the level data
		for(int i3 = 0; i3 < entityCount; i3++){
			Monster targetEntity;

			if ((targetEntity = entities[i3]) != null){
				targetEntity.loadFromBytes(activeData, entityOffsets[i3]);
			}
		}

		// Visibility uses the camera position from before the snap at the end.
		for (int iii = 0;iii < entityCount; iii++) {
			if ((isVisible(cameraX, cameraY, iii)) && (entities[iii] == null)) {
				spawnEntity(iii);
			}
		}
		// immediate=true jumps the camera straight to its target instead of easing.
		moveCamera(true, entities[0]);
	}

	/**
	 * Returns 0 in every case. Each record is 19 bytes; with usedSize 100 that gives 5 records,
	 * and the last 5 bytes are ignored.
	 */
	public final int loadLevel(byte[] data, int usedSize){
		initialData = new byte[usedSize];
		backupData = new byte[usedSize];
		activeData = new byte[usedSize];

		System.arraycopy(data, 0, activeData, 0, usedSize);
		System.arraycopy(activeData, 0, initialData, 0, usedSize);
		int offset = 0;
		// Each entity record is 19 bytes long
		entityOffsets = new int[entityCount = usedSize / 19];
		entityBounds = new int[entityCount][];
		entities = new Monster[entityCount];
		sortKeys = new int[entityCount];
		sortIndex = new int[entityCount];

		for (int iii = 0; iii < entityCount; iii++) {
			entityOffsets[iii] = offset;

			// Indices 0 and 1 always get a Monster. Later records with first byte 0, 1, 8, 9 or 10
			// are preloaded and marked stepCount 1, so resetEntities and restoreData keep them;
			// updateEntities fills them from the data.
			if (iii <= 1) {
				entities[iii] = new Monster();
			} else if (activeData[iii * 19] == 1 || activeData[iii * 19] == 8 || activeData[iii * 19] == 9||activeData[iii * 19] == 0||activeData[iii * 19] == 10) {
				entities[iii] = new Monster();
				entities[iii].stepCount = 1;
			}

			entityBounds[iii] = new int[4];
			// The shorts at offsets 7 and 9 are the record's x and y in pixels. For x=400 the box
			// spans 250 to 550.
			entityBounds[iii][0] = GameCanvas.readShortAt(activeData, offset + 7) - 150;
			entityBounds[iii][1] = GameCanvas.readShortAt(activeData, offset + 9) - 150;
			entityBounds[iii][2] = GameCanvas.readShortAt(activeData, offset + 7) + 150;
			entityBounds[iii][3] = GameCanvas.readShortAt(activeData, offset + 9) + 150;
                        // Stores each record's first byte for isTypeUnused.
                        entityTypes[spawnCount] = activeData[offset];
                        spawnCount++;
			offset += 19;
		}
		return 0;
	}

	/**
	 * Draws in two passes, each sorted by depth.
	 */
	public final void renderEntities(){
		// Only entities with flip[3] set get a key (their posY); all others get -1, so the sort
		// moves them to the tail.
		for (int iii = 0; iii < entityCount; iii++) {
			if (entities[iii] != null && entities[iii].flip[3]) {
				sortKeys[iii] = entities[iii].posY;
				sortIndex[iii] = iii;
			} else {
				sortKeys[iii] = -1;
				sortIndex[iii] = -1;
			}
		}

		// Exchange sort into descending key order.
		for (int iii = 0; iii < entityCount - 1; iii++) {
			for (int j1 = iii + 1; j1 < entityCount; j1++) {
				if (sortKeys[iii] < sortKeys[j1]) {
					tempInt = sortKeys[iii];
					sortKeys[iii] = sortKeys[j1];
					sortKeys[j1] = tempInt;
					tempIndex = sortIndex[iii];
					sortIndex[iii] = sortIndex[j1];
					sortIndex[j1] = tempIndex;
				}
			}

		}

		int i;
		int slot;
		Monster entity;

		// Walking from the end draws the smallest posY first, so entities lower on screen cover
		// those above. For posY 10, 30 and 20 the order is 10, 20, 30.
		for (i = entityCount - 1; i >= 0; i--) {
			if ((slot = sortIndex[i]) != -1) {
				if ((entity = entities[slot]).type != 99 && entity.flip[3]) {
					entity.render(cameraX, cameraY);
				}
			}
		}

		// Type 99 entities are drawn in a second pass, above all others.
		for (i = entityCount - 1; i >= 0; i--) {
			if ((slot = sortIndex[i]) != -1) {
				if ((entity = entities[slot]).type == 99 && entity.flip[3]) {
					entity.render(cameraX, cameraY);
				}
			}
		}
	}

	private static boolean isVisible(int cX, int cY, int entityIndex) {
        // Index 28 counts as visible wherever the camera is.
        if (entityIndex ==28 ){
           return true;
        }
        // Rectangle overlap where touching edges count as visible. For a box from 250 to 550,
        // cX=550 is visible and cX=551 is not.
        if (
			cX > entityBounds[entityIndex][2] || 
			cY > entityBounds[entityIndex][3] || 
			(cX + GameCanvas.screenWidth) < entityBounds[entityIndex][0] || 
			(cY + GameCanvas.screenHeight) < entityBounds[entityIndex][1]) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Scans from the highest index and returns the first other active entity of type 0, 1, 3, 4, 6
	 * or 7 that collidesWith reports; null if none.
	 */
	static Monster findCollider(Monster entity) {
		for(int i = entityCount - 1; i >= 0; i--){
			Monster currentEntity;
			if((currentEntity = entities[i]) != null && currentEntity.flip[3] && currentEntity != entity) {
				if (
						currentEntity.type == 0 || 
						currentEntity.type == 1 || 
						currentEntity.type == 3 || 
						currentEntity.type == 4 || 
						currentEntity.type == 6 || 
						currentEntity.type == 7) {
					if (entity.collidesWith(currentEntity)) return currentEntity;
				}
			}
		}
		return null;
	}

	/**
	 * Runs in reverse index order and spawns visible gaps as it goes. The camera follows
	 * entities[cameraTarget] once all entities have run.
	 */
	public final void updateLogic(){
            
		for (int i1 = entityCount - 1; i1 >= 0; i1--) {
                        Monster currentEntity = entities[i1];
			if (
					isVisible(cameraX, cameraY, i1) && 
					currentEntity == null) {
				currentEntity = spawnEntity(i1);
			}

			// Skipped when the record is still off-screen or the pool had no free slot.
			if (currentEntity == null) continue;

			Monster entity = currentEntity;
			// waitTimer counts down even for entities skipped just below.
			if(currentEntity.waitTimer>0){
			  currentEntity.waitTimer--;
                        }
			// Inactive entities, those with frame -1 and off-screen entities of type 1 or above
			// get no movement or behaviour this update.
			if(!currentEntity.flip[3] || 
				currentEntity.frame==-1 || 
				(currentEntity.type >= 1 && !Monster.isOnScreen(currentEntity))){
                               		continue;
			}

			if (currentEntity.delay > 0) {
				currentEntity.delay--;
			}
			// Types 10, 15, 16 and 26, and those outside 0-31, are not moved here.
			switch(currentEntity.type){
                          default:break;
                          case 0:case 1:case 2:case 3:case 4:case 5:case 6:case 7:
case 8 :
case 9 :
case 11 :
case 12 :
case 13 :
case 14 :

case 17 :
case 18 :
case 19 :
case 20 :
case 21 :
case 22 :
case 23 :
case 24 :
case 25 :

case 27:
case 28 :
case 29 :
case 30 :
case 31 :
				currentEntity.move(false);
                        }
			
			// Acceleration is added to velocity after move has used the old velocity.
			currentEntity.velX += currentEntity.accelX;
			currentEntity.velY += currentEntity.accelY;

			// Only falling speed is capped, at 4096 (16 pixels per update).
			if (currentEntity.velY > 4096){
                            currentEntity.velY = 4096;
                        }
			
			switch(currentEntity.type){
			      default:
				break;
			      case 0:
				currentEntity.update();
				break;
                              // A chained effect acts only in state 0. When rushTimer reaches 2
                              // and slot is below 14, it places slot+1 at x = cameraX+20 plus 0,
                              // 60, 120 or 180 and y = 140 plus 0, 25, 50 or 75, and makes it type
                              // 6. When its animation ends it turns into type 1 state 10. From
                              // slot 13 on it also recomputes the player's stat 6 and returns the
                              // player to type 0.
                              case 6:
					if (entity.state != 0){
						break;
					}

					entity.rushTimer++;
					System.out.println("火。。。。。="+currentEntity.rushTimer);
                                        if((entity.rushTimer)==2&&entity.slot<14){
                                           System.out.println("a ="+entity.slot);
                                           entities[entity.slot+1].posX = (cameraX+20 + Math.abs((GameCanvas.random.nextInt(4)*60))) << 8;
                                           entities[entity.slot+1].posY = (140+Math.abs((GameCanvas.random.nextInt(4)*25))) << 8;
                                           entities[entity.slot+1].setType(6,0,false);
                                        }
					if (entity.animDone) {
						entities[entity.slot].setType(1, 10, true);
						System.out.println("火。。。。。。消失");
						entity.rushTimer = 0;
                                                if(entity.slot>=13){
                                                 System.out.println("aaaaaaaa="+entity.slot);
                                                    // Each character has 9 stats starting at
                                                    // currentCharacter*9. With stat 0 at 3 the result is
                                                    // 50+16*2+3 = 85.
                                                    GameCanvas.playerStats[GameCanvas.currentCharacter * 9 + 6] = 50 + 16 * (GameCanvas.playerStats[GameCanvas.currentCharacter * 9] - 1) + GameCanvas.playerStats[GameCanvas.currentCharacter * 9];
                                                    Monster.buffed = false;
                                                    entities[0].setType(0, 0, true);
                                                }
					}
					break;
                        	// When the state-0 animation ends, it moves to state 1 and starts the
                        	// type-6 chain at slot+1, using the same random placement.
                        	case 5:
					Monster skill = currentEntity;
					switch(skill.state){
					default:break;
                                        case 0:
						if (skill.animDone) {
							skill.setState(1, 1);
							entities[skill.slot + 1].posX = (cameraX+20 + Math.abs((GameCanvas.random.nextInt(4)*60))) << 8;
							entities[skill.slot + 1].posY = (140+Math.abs((GameCanvas.random.nextInt(4)*25))) << 8;
							entities[skill.slot + 1].setType(6,0,false);
                                        	}
                                        }
					break;

                        case 9:
				currentEntity.act();
				break;
                        case 10:
				currentEntity.act();
				break;
			      case 3:
				currentEntity.updateSwing();
				break;
			      case 4:
				currentEntity.updateSecondSwing();
				break;

               		// Pushes the player sideways out of this entity while their vertical ranges
               		// overlap, unless the player is in state 0 and type 0 together. The push is at
               		// most 2048 (8 pixels) per update, less the player's velX.
               		case 2:
                             Monster pow = currentEntity;

				Monster player=null;
				boolean touched =false;
				if (pow.flip[3] && ((player = entities[0]).state != 0 || player.type != 0)) {
					if (
						pow.posY + (pow.bounds[1] << 8) <= player.posY + (player.bounds[3] << 8) && 
						pow.posY + (pow.bounds[3] << 8) >= player.posY + (player.bounds[1] << 8)) {
							if (pow.posX > player.posX){
								if ((player.posX > (pow.posX + (pow.bounds[0] - player.getBounds()[2] << 8)))) {
									if ((player.posX - (pow.posX + (pow.bounds[0] - player.getBounds()[2] << 8))) > 2048) {
										player.posX = player.posX - 2048 - player.velX;
									} else {
										player.posX = (pow.posX + (pow.bounds[0] - player.getBounds()[2] << 8));
									}
									player.hitsWallX(-1, false);
									touched = true;
								}
							} else if ((player.posX < (pow.posX + (pow.bounds[2] - player.getBounds()[0] << 8)))) {
								if (((pow.posX + (pow.bounds[2] - player.getBounds()[0] << 8)) - player.posX) > 2048) {
									player.posX = player.posX + 2048 - player.velX;
								} else {
									player.posX = (pow.posX + (pow.bounds[2] - player.getBounds()[0] << 8));
								}
								player.hitsWallX(1, false);
								touched = true;
							}
					}
				}
                                // On contact, state 0 adds 20 to stat 2 capped at stat 3; other
                                // states add 30 to stat 4 capped at stat 5. The entity then
                                // becomes type 1, state 1.
                                if(touched){
					if (pow.state == 0) {
					 GameCanvas.menuTimer++;
                         GameCanvas.playerStats[GameCanvas.currentCharacter * 9 + 2] += 20;//加血量
                         if ( GameCanvas.playerStats[GameCanvas.currentCharacter * 9 + 2] >  GameCanvas.playerStats[GameCanvas.currentCharacter * 9 + 3])
                             GameCanvas.playerStats[GameCanvas.currentCharacter * 9 + 2] =  GameCanvas.playerStats[GameCanvas.currentCharacter * 9 + 3];
                        } else{
					 GameCanvas.menuTimer++;
                         GameCanvas.playerStats[GameCanvas.currentCharacter * 9 + 4] += 30;//加蓝
                         if ( GameCanvas.playerStats[GameCanvas.currentCharacter * 9 + 4] >  GameCanvas.playerStats[GameCanvas.currentCharacter * 9 + 5])
                             GameCanvas.playerStats[GameCanvas.currentCharacter * 9 + 4] =  GameCanvas.playerStats[GameCanvas.currentCharacter * 9 + 5];
                        }
	                    currentEntity.setType(1, 1, false);
				}
                        	break;
				// Steered directly by GameCanvas.lastKeys at speed 6: straight moves give 6<<8 =
				// 1536, diagonals 6*7/10 = 4 pixels, so 1024 on each axis.
				case 7:
                                  Monster guy = currentEntity;
						
					guy.speed = 6;
					
					switch (guy.state) {
					default:break;
					case 0:
						guy.velY = 0;
						guy.velX = 0;
						switch ((GameCanvas.lastKeys)) {
                                                  default:break;
						case 4:
						case 1028:
							guy.velY = -guy.speed << 8;
							break;
						case 16:
						case 4112:
							guy.velX = -guy.speed << 8;
							break;
						case 20:
						case 5140:
							guy.velY = -(guy.speed * 7 / 10) << 8;
							guy.velX = -(guy.speed * 7 / 10) << 8;
							break;
						case 64:
						case 8256:
							guy.velX = guy.speed << 8;
							break;
						case 68:
						case 9284:
							guy.velY = -(guy.speed * 7 / 10) << 8;
							guy.velX = (guy.speed * 7 / 10) << 8;
							break;
						case 256:
						case 2304:
							guy.velY = guy.speed << 8;
							break;
						case 272:
						case 6416:
							guy.velY = (guy.speed * 7 / 10) << 8;
							guy.velX = -(guy.speed * 7 / 10) << 8;
							break;
						case 320:
						case 10560:
							guy.velY = (guy.speed * 7 / 10) << 8;
							guy.velX = (guy.speed * 7 / 10) << 8;
							break;
						}
						// Clamps y per background; for background 1 it stays between 144 pixels
						// (36864) and 228 pixels (58368).
						if ((GameCanvas.levelBackground[GameCanvas.stageId] == 1)) {
							if ((guy.posY >> 8) > 228) {
								guy.posY = 58368;
							}
							if ((guy.posY >> 8) < 144) {
								guy.posY = 36864;
							}
						}
						if ((GameCanvas.levelBackground[GameCanvas.stageId] == 2)) {
							if ((guy.posY >> 8) > 220) {
								guy.posY = 56320;
							}
							if ((guy.posY >> 8) < 132) {
								guy.posY = 33792;
							}
						}
						if ((GameCanvas.levelBackground[GameCanvas.stageId] == 3)) {
							if ((guy.posY >> 8) > 220) {
								guy.posY = 56320;
							}
							if ((guy.posY >> 8) < 144) {
								guy.posY = 36864;
							}
						}
						if (guy.velX != 0) {
							guy.flip[0] = guy.velX <= 0;
						}
						// kickTimer/5 exceeds 5 from 30 on, so after 30 updates it drops 60 pixels
						// (15360), recomputes stat 6 and turns back into type 0.
						guy.kickTimer += 1;
						if (guy.kickTimer / 5 > 5) {
							guy.kickTimer = 0;
							guy.posY += 15360;
							GameCanvas.playerStats[GameCanvas.currentCharacter * 9 + 6] = 50 + 16 * (GameCanvas.playerStats[GameCanvas.currentCharacter * 9] - 1) + GameCanvas.playerStats[GameCanvas.currentCharacter * 9];
							Monster.buffed = false;
							guy.setType(0, 0, true);
                                                }
					break;
					}

					break;
			      case 8:
				currentEntity.act();
				break;
				// Trigger entities, whose behaviour is chosen by state and configured by extent.
				case 1:
					Monster player2 = entities[0];
					// Trigger states 8 and 10 up (but 99) follow the player, 10 holding the fire
					// chain's slots; the others keep their place
					if (currentEntity.state != 1 && currentEntity.state != 3 && currentEntity.state != 5 && currentEntity.state != 2 && currentEntity.state != 9
							&& currentEntity.state != 6 && currentEntity.state != 4 && currentEntity.state != 7 && currentEntity.state != 0 && currentEntity.state != 99) {
						currentEntity.posX = player2.posX;
						currentEntity.posY = player2.posY;
					}
					
					switch (currentEntity.state) {
					default:break;
					case 0:
						// The player inside a 16-pixel square while in state 0 or 1 stores
						// extent[1..3] in spawnPos and ends the stage.
						if (
							(player2.posX >> 8) + 16 > (currentEntity.posX >> 8) && 
							(player2.posX >> 8) < (currentEntity.posX >> 8) + 16 && 
							(player2.posY >> 8) + 16 > (currentEntity.posY >> 8) && 
							(player2.posY >> 8) < (currentEntity.posY >> 8) + 16 && 
							(player2.state == 1 || player2.state == 0 )) {
						        player2.setState(0, 1);
						        GameCanvas.spawnPos[0] = currentEntity.extent[1];
							GameCanvas.spawnPos[1] = currentEntity.extent[2];
							GameCanvas.spawnPos[2] = currentEntity.extent[3];
    						        GameCanvas.stageComplete = true;
						}
                                                break;
					case 3:
						// selectedStage = extent[0] + (extent[1] % 10) * 100; with extent[0]=5 and
						// extent[1]=12 it is 205.
						if (
							(player2.posX >> 8) + 16 > (currentEntity.posX >> 8) && 
							(player2.posX >> 8) < (currentEntity.posX >> 8) + 16 && 
							(player2.posY >> 8) + 150 > (currentEntity.posY >> 8) && 
							(player2.posY >> 8) < (currentEntity.posY >> 8) + 150 &&
							(currentEntity.extent[0]) != 99 &&
							GameCanvas.eventLock == 0) {
									GameCanvas.continueRequested = true;
									GameCanvas.selectedStage = (currentEntity.extent[0]);
									GameCanvas.selectedStage = GameCanvas.selectedStage+currentEntity.extent[1]%10*100;
									entities[2].flip[3] = false;
   								    GameCanvas.stageComplete = true;
						}
						break;
					// Hands the camera along a chain through cameraTarget. An extent[1] 0 trigger
					// passes it to slot+1; an extent[1] 1 trigger hands it back to slot-1 after 11
					// updates with the camera at rest.
					case 4:
						if (currentEntity.extent[1] == 0) {
							if (currentEntity.extent[2] == 1) {
								if (!GameCanvas.cameraMoving) {
									GameCanvas.cameraTarget = 0;
								}
								break;
							}
							// The player has passed to the right and is not below the trigger.
							if (player2.posX > currentEntity.posX && player2.posY <= currentEntity.posY && (entities[0].state == 0 || entities[0].state == 1)) {
								entities[0].setState(0, 1);
								GameCanvas.cameraTarget = currentEntity.slot + 1;
							}
							break;
						}
						if (currentEntity.extent[1] == 1 && GameCanvas.cameraTarget == currentEntity.slot && !GameCanvas.cameraMoving) {
							currentEntity.counter++;
							if (currentEntity.counter > 10) {
								GameCanvas.cameraTarget = currentEntity.slot - 1;
								entities[currentEntity.slot - 1].extent[2] = 1;
								currentEntity.counter = 0;
								currentEntity.flip[3] = false;
							}
						}
						break;
					case 5:
						// Period 30+slot*3 with offset slot*3: slot 2 fires once every 36 frames.
						// It becomes type 9 at the right screen edge, with y from 184 to 270
						// pixels.
						if (GameCanvas.frameCount % (30 + currentEntity.slot * 3) == currentEntity.slot * 3 && currentEntity.extent[0] == 0) {
							currentEntity.setType(9, 1, false);
							currentEntity.posX = cameraX + GameCanvas.screenWidth << 8;
							currentEntity.posY = Math.abs(GameCanvas.random.nextInt() % 87) + 184 << 8;
						}
						break;
					// Fires once and hides itself. extent[0]==1 also sets the next slot's
					// extent[0] to 0, which lets that slot's state-5 spawning start.
					case 6:
						if (player2.posX > currentEntity.posX && player2.posY <= currentEntity.posY) {
							GameCanvas.handleEvent(currentEntity.extent[0]);
							currentEntity.flip[2] = false;
							currentEntity.flip[3] = false;
							if (currentEntity.extent[0] == 1) {
								entities[currentEntity.slot + 1].extent[0] = 0;
							}
						}
						break;
					// Like state 6, but it also freezes the player and calls triggerEvent before
					// handleEvent.
					case 99:
						if (player2.posX > currentEntity.posX && player2.posY <= currentEntity.posY && (entities[0].state == 0 || entities[0].state == 1)) {
							entities[0].setState(0, 1);
							GameCanvas.triggerEvent(currentEntity.extent[0], currentEntity.slot);
							GameCanvas.handleEvent(currentEntity.extent[1]);
							currentEntity.flip[2] = false;
							currentEntity.flip[3] = false;
						}
						break;
					}
					break;

			}
		}

		// Eases the camera toward whichever entity GameCanvas.cameraTarget selects.
		moveCamera(false, entities[GameCanvas.cameraTarget]);
	}
	/**
	 * True when no record's first byte equals type.
	 */
	public static boolean isTypeUnused(int type) {
            for(int i = 0; i < entityCount; ++i) {
                if (entityTypes[i] == type) {
                    return false;
                }
            }
            return true;
	}
    
	/**
	 * Turns the camera's distance from its target into this update's step. When |delta| is no more
	 * than |current| it returns delta. Otherwise it removes a same-sign current, steps 1, 2, 4 or
	 * 10 by the remaining size, then adds current back. For delta 20 and current 5: 15 gives 4,
	 * returned as 9. For delta -40 and current -3: -37 gives -10, returned as -13.
	 */
	private static int clampStep(int delta, int current) {
		if (Math.abs(delta) > Math.abs(current)) {
			if (current != 0 && delta / current > 0) {
                delta -= current;
            }
            if (delta > 0) {
                if (delta < 3){
                    delta = 1;
                } else if (delta < 8) {
                    delta = 2;
                } else if (delta < 32) {
                    delta = 4;
                } else {
                    delta = 10;
                }

                if (current > 0) {
                    delta += current;
                }
            }else {
                if (delta > -2) {
                    delta = -1;
                } else if (delta > -8) {
                    delta = -2;
                } else if (delta > -32) {
                    delta = -4;
                } else {
                    delta = -10;
                }

                if (current < 0) {
                    delta += current;
                }
            }
		}
		return delta;
	}
    
	/**
	 * Returns the data to the backup copy. Non-preloaded spawned entries above index 1 are dropped
	 * and their pool slots freed, so they respawn from fresh data when visible.
	 */
	static void restoreData(boolean clearLarge) {
		System.arraycopy(backupData, 0, activeData, 0, activeData.length);
        
		for(int i=0; i<entityCount; ++i){
			if(    entities[i] != null 
				&& i > 1 
				&& entities[i].stepCount == 0){
                                       
				entities[i] = null;
				for (int s = 0; s < maxEntities; s++) {
					if (slotOwner[s] == i) {
						slotOwner[s] = -1;
						slotUsed[s] = false;
					}
				}
            }
		}

		if (tempEntity != null) {
            tempEntity.flip[3] = false;
		}
	}

	/**
	 * Aims to centre the entity on screen. Types 0, 12, 13, 14, 17, 18 and 15 add a
	 * facingDelta/baseOffset lead. For 0, 12, 13 and 14 the horizontal lead is dropped, leaving
	 * only baseOffset.
	 */
	private static void moveCamera(boolean immediate, Monster entity) {
		int dx = 0;
		int dy = 0;
		boolean leads = (entity.type == 0 || entity.type == 17 || entity.type == 18 || entity.type==12 || entity.type==14||entity.type==13);
		// Camera position that would centre the entity, in pixels.
		int centredX = (entity.posX >> 8) - (GameCanvas.screenWidth >> 1);
		int centredY = (entity.posY >> 8) - (GameCanvas.screenHeight >> 1);
		
		if (!leads) {
			if( entity.type== 15){
				dx = centredX + (entity.facingDelta  - cameraX);
				dy = centredY + (entity.baseOffset - cameraY);
			}else{
				dx = centredX - cameraX;
				dy = centredY - cameraY;
			}
		} else {
			dx = centredX + (entity.facingDelta  - cameraX);
			dy = centredY + (entity.baseOffset - cameraY);

			if (entity.type==0 || entity.type==12 || entity.type==14||entity.type==13) {
				dx = centredX - cameraX;
			}
		}

		if (immediate) {
			cameraX += dx;
			cameraY += dy;
        } else {
			// The entity's pixel velocity lets the camera keep pace with it.
			int stepX = clampStep(dx, entity.velX >> 8);
			int stepY = clampStep(dy, entity.velY >> 8);
			
			cameraY += stepY;
			cameraX += stepX;

			if (shakeX > 0) {
				shakeX--;
			}
			if (shakeY > 0) {
				shakeY--;
			}
        }

		// The player is also held at least 16 pixels from the left map edge.
		if (cameraX < 0){
                      cameraX = 0;
                      
                }
                if(entities[0].posX>>8<16) entities[0].posX =16<<8;
                        
		// Right limit is map width minus screen width. With 40 tiles of 16 pixels and a 240-pixel
		// screen it is 400, and entities 0 and 1 are held at or before x=616.
		if (cameraX > (GameCanvas.mapWidth[0] * GameCanvas.tileW - GameCanvas.screenWidth)) {
                        
			cameraX = GameCanvas.mapWidth[0] * GameCanvas.tileW - GameCanvas.screenWidth;

			if (entities[0].posX >> 8 > cameraX + GameCanvas.screenWidth - 24) {
                                entities[0].posX = (cameraX + GameCanvas.screenWidth - 24) << 8;
				entities[1].posX = (cameraX + GameCanvas.screenWidth - 24) << 8;
			}
                }

		if (cameraY < 0){
			cameraY = 0;
                }
		if (cameraY > (GameCanvas.mapHeight[0] * GameCanvas.tileH - GameCanvas.screenHeight)) {
			cameraY = GameCanvas.mapHeight[0] * GameCanvas.tileH - GameCanvas.screenHeight;
			// A player more than 64 pixels below the map's bottom is moved to (0, 0).
			if ((entities[0].posY >> 8) - 64 > GameCanvas.mapHeight[0] * GameCanvas.tileH) {
				entities[0].posX = 0;
				entities[0].posY = 0;
			}
		}

		// cameraMoving is false exactly when the camera did not move. The state-4 triggers wait for
		// that.
		if (lastCameraX == cameraX && lastCameraY == cameraY) {
			GameCanvas.cameraMoving = false;
			return;
		} else {
			GameCanvas.cameraMoving = true;
		}

		lastCameraX = cameraX;
		lastCameraY = cameraY;
	}

	/**
	 * cameraMaxX uses the same right limit that moveCamera enforces.
	 */
	public static void resetCamera(){
            cameraMinX = 0;
            cameraMaxX = GameCanvas.mapWidth[0] * GameCanvas.tileW - GameCanvas.screenWidth;
            dirty = false;
	}
}
