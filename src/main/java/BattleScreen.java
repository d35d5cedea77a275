/*
 * Runs one turn-based battle on screen. readUnits builds the two sides from a server message,
 * readBattleResult turns each reported action into a chain of Effect animations on effectQueue,
 * and setDelay plays that queue one frame per tick before deciding what the battle does next. When
 * battleState is 0 and the queue is empty, setDelay opens command input; handleKey and
 * handleAction then walk a three-step menu (action, skill or item list, target) that ends in
 * sendAction, which writes one action record and enqueues it as message 119. While waiting and not
 * busy, setDelay sends an empty action after 3 s so the server can report the next result.
 * readUnits must run before results arrive, because findUnit, drawUnits and the menu all read
 * playerUnits and enemyUnits.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reads width, height, image, bufferImage, bufferGraphics, game, network and requestRepaint from
 * Sprite; the constructor passes the engine, network and drawing surfaces up and then runs init.
 */
public class BattleScreen extends Sprite {

	// 动画的一帧
	class Frame {
		/**
		 * For type 0 effects, x and y place a width by height cell cut from the effect image at
		 * srcX, srcY. For type 1 and 2 effects only x and y are used, as the new unit or pet
		 * position. For type 3 effects they anchor the lowest text line.
		 */
		public int x;// 坐标x
		public int y;// 坐标y
		public int width;// 宽度
		public int height;// 高度
		public int srcX;// offx
		public int srcY;// offy
	}

	/**
	 * Holds one combatant as sent by the server, plus its screen layout. x and y place the body
	 * image. A player pet sits 15 px up-left of its owner, and an enemy pet sits at the
	 * bottom-right corner of an enemy that has an image. A fallen unit with alignment 1 stays in
	 * its list with state 1; a fallen unit of any other alignment is removed from enemyUnits by
	 * id.
	 */
	class Unit {
		public byte alignment;// 阵营, 我方为 1
		public byte side;// 0: 我方列表, 1: 敌方列表
		public byte state = 0;// 0: 正常, 1: 死亡
		public int x;// 位置X
		public int y;// 位置Y
		public int id;
		public short hp;
		public short maxHp;
		public short mp;
		public short maxMp;
		public String name;
		public short imageId;// 形象id, 小于 0 时没有形象
		public Image image;
		public short petId;// 宠物id, 不大于 0 时没有宠物
		public Image petImage;
		public byte[] states;// 状态图标
		public int petX;// 宠物位置
		public int petY;
		/**
		 * Cycles 0..5 while state is 1; drawDeathAnimation draws the current cell and advances it
		 * once per paint.
		 */
		public byte deathFrame;// 动画: 死亡特效
		public byte level;
	}

	/**
	 * One queued animation. step indexes frames and grows by one per setDelay tick in
	 * updateEffect, so an effect of n frames holds the screen for n ticks plus the tick that loads
	 * it. unit is the target for in-place and text effects but the attacker for move effects;
	 * drawUnits uses it to draw the moving unit last.
	 */
	class Effect {
		public byte type;// 0: 原地动画, 1: 移动单位, 2: 移动宠物, 3: 文字, 4: 更新HP/MP
		public short hp;
		public short mp;
		public byte layer;// 0: 后画, 1: 前画
		public byte step;// 当前步骤
		public Frame[] frames;// 分解动画
		public Unit unit;// 目标
		public Image image;
		public String[] lines;
		public int[] colors;
	}

	/**
	 * One row of the skill or item list. setPhase reads targetMode to decide whether to send at
	 * once or let the player pick a target. sendAction gets id, and skillType selects action type
	 * 3 for skills or 2 for items.
	 */
	class MenuItem {
		public String label;
		public int id;// 技能或者道具ID
		public byte skillType;// 0: 技能, 1: 道具
		public byte targetMode;// 0: 自己, 1: 选择我方, 2/4: 无目标, 3: 选择敌方
	}

	/**
	 * Gates the KEY_NUM3 toggle of the enemy list in handleKey.
	 */
	private boolean enemyListAllowed = true;

	/**
	 * Scratch buffer for the level digits in drawUnit. It is emptied before and after each use, so
	 * no text carries over between units.
	 */
	private StringBuffer textBuffer = new StringBuffer();

	/**
	 * Height of the skill/item panel in drawHud. init sets it to 206, which leaves room for eight
	 * 18 px rows starting at y 50.
	 */
	private int panelHeight;// 菜单窗口高度
	/**
	 * Index of the first menu item shown. In menu phase 1, cursorIndex holds the visible row 0..7,
	 * and the highlighted item is menuItems[scrollOffset + cursorIndex]. setPhase resets both to 0
	 * on every call.
	 */
	private int scrollOffset = 0;// 用于列表的偏移

	/**
	 * Time left to enter a command. setDelay sets it to 30000 when input opens and subtracts each
	 * tick's delta. drawHud shows it in whole seconds, and at 0 the first live enemy is attacked
	 * automatically; sendAction clears it.
	 */
	private long countdownMs = 0;// gong zuo dao ji shi (ms)

	private byte menuPhase = 0;// 指令: 0: 选择攻击类型, 1: 选择物品或者技能, 2: 选择敌人
	/**
	 * Milliseconds since the last battle result was read. readBattleResult resets it, and setDelay
	 * sends an empty action once it passes 3000 while waiting and not busy.
	 */
	private long elapsedMs = 0;// 运行时间 (ms)

	// cursorIndex是*全局*索引; 包括了player和enemy
	private byte cursorIndex = 0;// 全局光标位置[0..9]:player, [10..19]:enemy

	// 当前菜单中的选项(技能或者道具)
	private MenuItem[] menuItems;
	// 0: 技能, 1: 道具
	private byte menuKind;
	// 被选定的选项(技能或者道具); 选定目标后发送
	private MenuItem selectedItem;

	// 当前角色开始一次新命令时发送到server.
	public ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
	/**
	 * outBuffer is reset before and after each action, so one message does not carry bytes of
	 * another.
	 */
	public DataOutputStream outStream = new DataOutputStream(outBuffer);

	/**
	 * 0 opens command input once the effect queue is empty, 1 waits for the server, 2 ends the
	 * battle. readBattleResult copies the server's status here, and sendAction sets it back to 1.
	 */
	public byte battleState = 1;
	/**
	 * True while the player may enter a command. setDelay opens it and sendAction closes it. paint
	 * shows the HUD, and handleKey forwards keys to handleAction, only while it is set.
	 */
	public boolean commandInputOpen = false;
	public boolean busy = false;// 如果有一个命令在server运行
	public byte viewMode = 0;// 0: normal, 1: 我方, 2: 敌方

	private Unit[] playerUnits;
	/**
	 * The player's own unit, found by matching game.id. It is drawn in the viewMode 0 panel and
	 * preselected as the target for ally-targeted skills and items.
	 */
	private Unit selectedUnit;
	private Unit[] enemyUnits;

	/**
	 * FIFO of Effect objects. While an effect plays it sits at index 0 and is also held in
	 * currentEffect; updateEffect removes index 0 once the last frame has been applied. Player
	 * entries in playerUnits are not removed when they fall, but enemyUnits entries become null,
	 * so every loop over enemies checks for null.
	 */
	private Vector effectQueue = new Vector();

	/**
	 * Each effect sprite sheet is loaded the first time a builder needs it and then reused.
	 */
	private Image fireImage;
	private Image downFireImage;
	private Image blastImage;
	private Image poisonImage;
	private Image coldImage;

	private Image downImage;
	private Image upImage;
	private Image upHpImage;
	private Image mfireImage;
	private Image deadImage;
	private Image flashImage;
	private Image windImage;
	private Image stateImage;
	private Image defendImage;
	private Image cheatImage;

	private Image dd2Image;
	private Image upMpImage;
	private Image singImage;

	/**
	 * Unit under the target marker in menu phase 2. handleAction moves it together with
	 * cursorIndex, and setPhase and sendAction clear it.
	 */
	private Unit targetUnit;
	/**
	 * Vertical bob of the target marker, stepped 0, 1, 2, 3, 0 on each HUD paint.
	 */
	private byte markerOffset = 0;

	/**
	 * The effect being played: the same object as effectQueue element 0, or null between effects.
	 * setDelay loads it and updateEffect clears it.
	 */
	private Effect currentEffect;

	public BattleScreen(GameEngine engine, NetworkThread network, Image image,
			Image bufferImage, Graphics imageGraphics, Graphics bufferGraphics) {
		super(engine, network, image, bufferImage, imageGraphics, bufferGraphics);
		init();
	}

	/**
	 * Prepares the background. It sets the panel height and the waiting state, gives
	 * bufferGraphics white, a full clip and the UI font, then draws image at the origin and tiles
	 * the panel sprite over the whole width by height. paint starts each frame by copying
	 * bufferImage.
	 */
	public void init() {
		this.panelHeight = 206;

		this.battleState = 1;

		bufferGraphics.setColor(0xffffff);
		bufferGraphics.setClip(0, 0, width, height);
		bufferGraphics.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
		bufferGraphics.setFont(UiRenderer.font);

		UiRenderer.drawTiled(bufferGraphics, UiRenderer.sheet, 0, 0,
				width, height, UiRenderer.panelRect[0], UiRenderer.panelRect[1],
				UiRenderer.panelRect[2], UiRenderer.panelRect[3]);
	}

	/**
	 * Redraws image through bufferGraphics without the tiled panel that init adds.
	 */
	public void reset() {
		bufferGraphics.setColor(0xffffff);
		bufferGraphics.setClip(0, 0, width, height);
		bufferGraphics.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Acts only while battleState is 0. Keys are compared with the Canvas game-action constants.
	 * What each key means depends on menuPhase: 0 is the top action pad, 1 the skill/item list, 2
	 * the target pick.
	 */
	private void handleAction(int action) {
		if (battleState > 0)// not in command
			return;

		switch (action) {
		// Up on the pad means attack: setPhase(2) with no selectedItem either sends at once or
		// puts the cursor on the first live enemy. In the list, Up moves the cursor, and at row 0
		// it scrolls instead; for example, scrollOffset 3 with cursorIndex 0 becomes scrollOffset
		// 2. The sum check stops it at the first item.
		case Canvas.UP:
			if (menuPhase == 0) {
				// 攻击: 选择敌人
				setPhase((byte) 0x02);
			} else if (menuPhase == 1) {
				// menu #1 : 技能或者道具
				if (menuItems != null && menuItems.length > 0
						&& this.scrollOffset + cursorIndex > 0) {
					if (cursorIndex == 0)// first option
						--this.scrollOffset;
					else
						--cursorIndex;
				}
			}
			break;
		// Left opens the skill list. While picking a target, Left walks down from cursorIndex - 1
		// to the first index of the same side (0 for players, 10 for enemies) and stops on the
		// first live unit. For example, at 12 with index 11 dead, it tries 11 and then lands on
		// 10. If no live unit is found, the cursor does not move.
		case Canvas.LEFT:
			if (menuPhase == 0) {// 切换到技能菜单
				buildSkillMenu();
				setPhase((byte) 1);
			} else if (menuPhase == 2) {
				// menu #2 : 选择目标
				byte current;
				int min;
				// At cursorIndex 0 or 10 the start is already below min, so the loop does not run.
				current = (byte) (cursorIndex - 1);
				if (cursorIndex < 10) {// player unit
					min = 0;
				} else {// enemy unit
					min = 10;
				}

				for (; current >= min; current--) {
					Unit unit = unitAt(current);
					if (unit != null && unit.state == 0) {
						cursorIndex = current;
						targetUnit = unit;
						break;
					}
				}
			}
			break;
		// Right opens the item list. While picking a target, Right walks up only to index 2 for
		// players or 12 for enemies, so only the first three slots of each side can be reached.
		// unitAt returns null past the end of a list, and the loop skips those indices.
		case Canvas.RIGHT:
			if (menuPhase == 0) {// 切换到道具菜单
				buildItemMenu();
				setPhase((byte) 1);
			} else if (menuPhase == 2) {
				// menu #2 : 选择目标
				byte current;
				int max;
				current = (byte) (cursorIndex + 1);
				if (cursorIndex < 10) {// player unit
					max = 2;
				} else {// enemy unit
					max = 12;
				}

				for (; current <= max; current++) {
					Unit unit = unitAt(current);
					if (unit != null && unit.state == 0) {
						cursorIndex = current;
						targetUnit = unit;
						break;
					}
				}
			}
			break;
		// Down on the pad sends a defend action (type 4, no target). In the list, Down moves the
		// cursor, and at row 7, the last of the eight visible rows, it scrolls instead. With 10
		// items it stops once scrollOffset + cursorIndex reaches 9.
		case Canvas.DOWN:
			if (menuPhase == 0) {// 防御
				sendAction(0, (byte) 4, 0);
			} else if (menuPhase == 1) {
				// 技能或者道具
				if (menuItems != null && menuItems.length > 0
						&& this.scrollOffset + cursorIndex < menuItems.length - 1) {
					if (cursorIndex == 7)// last visible option
						++this.scrollOffset;
					else
						++cursorIndex;
				}
			}
			break;
		// Fire in the list stores the highlighted item and moves to target picking, or returns to
		// the pad when the list is empty. Fire while picking a target sends the unit at
		// cursorIndex: action 3 with the skill id, 2 with the item id, or 1 for a plain attack
		// when no item was chosen.
		case Canvas.FIRE:
			// 确定
			if (menuPhase == 1) {
				// menu #1 : 技能或者道具
				if (menuItems != null && menuItems.length > 0) {
					selectedItem = menuItems[this.scrollOffset + cursorIndex];
					setPhase((byte) 2);
				} else {// empty. cancel.
					setPhase((byte) 0);
				}
			} else if (menuPhase == 2) {
				// menu #2 : 选择敌人
				Unit unit = unitAt(cursorIndex);
				if (selectedItem != null)
					if (selectedItem.skillType == 0) {
						sendAction(unit.id, (byte) 3, selectedItem.id);
					} else {
						sendAction(unit.id, (byte) 2, selectedItem.id);
					}
				else
					sendAction(unit.id, (byte) 1, 0);
			}
			break;
		// Back goes down one phase. From 2 to 1 after a plain attack, setPhase drops straight to
		// the pad, since there is no list to return to.
		case Canvas.GAME_D:
			// 退回
			if (menuPhase > 0)
				setPhase((byte) (menuPhase - 1));
			break;
		}
	}

	/**
	 * Turns a global cursor index into a unit. Indices 0 up to playerUnits.length - 1 are players,
	 * 10 up to 10 + enemyUnits.length - 1 are enemies, and anything else gives null. For example,
	 * index 11 with three enemies gives enemyUnits[1], which may itself be null after that enemy
	 * fell.
	 */
	private Unit unitAt(byte index) {
		if (index < playerUnits.length && index >= 0) {
			return playerUnits[index];
		} else if (index >= 10 && index < enemyUnits.length + 10) {
			index -= 10;
			return enemyUnits[index];
		}
		return null;
	}

	/**
	 * Rebuilds menuItems from game.abilityLevels. Skill 7 comes first when learned, targeting
	 * self. Then job values 0, 1 and 2 each offer their own subset of ids 10..19, labelled from
	 * that job's name table at skillID - 10 plus the level and 级. Skills at level 0 or below are
	 * left out, and an empty list is a valid result.
	 */
	private void buildSkillMenu() {
		Vector list = new Vector();
		if (game.abilityLevels[7] > 0) {
			MenuItem item = new MenuItem();
			item.skillType = 0;
			item.id = 7;
			item.label = GameEngine.passiveSkillNames[7] + game.abilityLevels[7]
					+ "级";
			item.targetMode = 0;
			list.addElement(item);
		}

		// Job 0: skill 17 needs no target (mode 4), 12 targets self, and 11, 13, 18 and 19 pick an
		// enemy.
		if (game.job == 0) {
			for (int i = 0; i < 10; i++) {
				int skillID = i + 10;
				if (game.abilityLevels[skillID] > 0
						&& (skillID == 11 || skillID == 12 || skillID == 19
								|| skillID == 13 || skillID == 18 || skillID == 17)) {
					MenuItem item = new MenuItem();
					item.skillType = 0;
					item.id = skillID;
					item.label = GameEngine.combatSkillNames[skillID - 10]
							+ game.abilityLevels[skillID] + "级";
					if (skillID == 17) {
						item.targetMode = 4;
					} else if (skillID == 12) {
						item.targetMode = 0;
					} else {
						item.targetMode = 3;
					}
					list.addElement(item);
				}
			}

		} else if (game.job == 1) {
			// Job 1: skills 15 and 17 pick an enemy; 11 to 14 need no target (mode 2).
			for (int i = 0; i < 10; i++) {
				int skillID = i + 10;
				if (game.abilityLevels[skillID] > 0
						&& (skillID == 11 || skillID == 12 || skillID == 13
								|| skillID == 14 || skillID == 15 || skillID == 17)) {
					MenuItem item = new MenuItem();
					item.skillType = 0;
					item.id = skillID;
					item.label = GameEngine.abilityNames[skillID - 10]
							+ game.abilityLevels[skillID] + "级";
					if (skillID == 15 || skillID == 17) {
						item.targetMode = 3;
					} else {
						item.targetMode = 2;
					}
					list.addElement(item);
				}
			}
		} else if (game.job == 2) {
			// Job 2: skill 11 picks an ally, 12 targets self, and 13 and 14 pick an enemy. Any
			// other job value gets skill 7 at most.
			for (int i = 0; i < 10; i++) {
				int skillID = i + 10;
				if (game.abilityLevels[skillID] > 0
						&& (skillID == 11 || skillID == 12 || skillID == 13 || skillID == 14)) {
					MenuItem item = new MenuItem();
					item.skillType = 0;
					item.id = skillID;
					item.label = GameEngine.craftCategoryNames[skillID - 10]
							+ game.abilityLevels[skillID] + "级";
					if (skillID == 11) {
						item.targetMode = 1;
					} else if (skillID == 12) {
						item.targetMode = 0;
					} else {
						item.targetMode = 3;
					}
					list.addElement(item);
				}
			}
		}

		// menuKind 0 makes drawHud show the no-skills text when the list is empty.
		this.menuItems = new MenuItem[list.size()];
		this.menuKind = 0;
		list.copyInto(this.menuItems);
	}

	/**
	 * Keeps only inventory kinds 25, 26, 28, 30 and 31 that pass the flag check below. A quantity
	 * above 1 is appended to the label, so quantity 3 gives label*3. Kinds 25, 28 and 30 pick an
	 * enemy target; kinds 26 and 31 pick one on the player's side. With no inventory the list is
	 * empty and menuKind 1 selects the no-items text.
	 */
	private void buildItemMenu() {
		Vector list = new Vector();
		if (game.inventory != null) {
			for (int i = 0; i < game.inventory.size(); i++) {
				ItemRecord item = (ItemRecord) game.inventory
						.elementAt(i);
				if (item.kind != 28 && item.kind != 25 && item.kind != 26
						&& item.kind != 30 && item.kind != 31)
					continue;
				// Items with bit 4 of level set are left out. Example: level 0x10 or 0x13 skip the
				// item.
				if (((item.flags >> 4) & 1) == 1)
					continue;
				MenuItem menuItem = new MenuItem();
				menuItem.skillType = 1;
				menuItem.id = item.id;
				menuItem.label = item.label;
				if (item.quantity > 1)
					menuItem.label += ("*" + item.quantity);
				if (item.kind != 28 && item.kind != 25 && item.kind != 30) {
					// 选择我方
					menuItem.targetMode = 1;
				} else {
					// 选择敌方
					menuItem.targetMode = 3;
				}
				list.addElement(menuItem);
			}
		}

		this.menuItems = new MenuItem[list.size()];
		this.menuKind = 1;
		list.copyInto(this.menuItems);
	}

	/**
	 * Moves the menu to phase and resets cursor and scroll on every call. Phase 0 drops the list,
	 * the item and the target. Phase 1 keeps menuItems, so returning from target picking shows the
	 * same list. Phase 2 either sends the action at once, when the target follows from the item or
	 * the relevant side has a single unit, or places the cursor on a first target and waits for
	 * Fire.
	 */
	private void setPhase(byte phase) {
		this.cursorIndex = 0;
		this.scrollOffset = 0;

		if (phase == 0) {
			// switch to menu#0
			this.menuItems = null;
			this.selectedItem = null;
			this.targetUnit = null;
		} else if (phase == 1) {
			// switch to menu#1
			if (this.selectedItem == null && this.menuPhase == 2) {
				// target is not selected. menu#2 -> menu#0
				this.menuPhase = 0;
				return;
			}
			this.selectedItem = null;
			this.targetUnit = null;
		} else if (phase == 2) {
			// switch to menu#2
			if (this.selectedItem == null) {
				// 攻击
				if (enemyUnits.length == 1) {
					// 只有一个对手时
					Unit unit = enemyUnits[0];
					if (unit != null) {
						sendAction(unit.id, (byte) 1, 0);
					}
				} else {
					// With several enemies the cursor starts on the first live one, as global
					// index i + 10. Removed or dead enemies are skipped.
					for (int i = 0; i < enemyUnits.length; i++) {
						if (enemyUnits[i] != null && enemyUnits[i].state == 0) {
							this.cursorIndex = (byte) (i + 10);
							this.targetUnit = enemyUnits[i];
							break;
						}
					}
				}
			} else if (this.selectedItem != null) {
				switch (this.selectedItem.targetMode) {
				case 0:// 自己
					if (this.selectedItem.skillType == 0) {
						sendAction(game.id, (byte) 3,
								this.selectedItem.id);
					} else {
						sendAction(game.id, (byte) 2,
								this.selectedItem.id);
					}
					break;
				case 1:// 选择我方
					// cursorIndex was reset to 0 above, so with one player unitAt(0) is that
					// player and the action goes out at once.
					if (playerUnits.length == 1) {
						// 只有我一个人的时候
						Unit unit = unitAt(cursorIndex);
						if (this.selectedItem.skillType == 0) {
							sendAction(unit.id, (byte) 3,
									this.selectedItem.id);
						} else {
							sendAction(unit.id, (byte) 2,
									this.selectedItem.id);
						}
					} else {
						// With several players the cursor starts on the player's own unit. If
						// selectedUnit is not in the list, the cursor stays at 0 while the marker
						// still follows selectedUnit.
						for (int i = 0; i < playerUnits.length; i++) {
							if (playerUnits[i] != null
									&& playerUnits[i] == selectedUnit) {
								this.cursorIndex = (byte) (i);
								break;
							}
						}
						this.targetUnit = selectedUnit;
					}
					break;
				case 3:// 选择敌方
					if (enemyUnits.length == 1) {
						Unit enemy = enemyUnits[0];
						if (this.selectedItem.skillType == 0) {
							sendAction(enemy.id, (byte) 3,
									this.selectedItem.id);
						} else {
							sendAction(enemy.id, (byte) 2,
									this.selectedItem.id);
						}
					} else {
						for (int i = 0; i < enemyUnits.length; i++) {
							if (enemyUnits[i] != null && enemyUnits[i].state == 0) {
								this.cursorIndex = (byte) (i + 10);
								this.targetUnit = enemyUnits[i];
								break;
							}
						}
					}
					break;
				// Modes 2 and 4 send with target id 0, which sendAction still writes as the target
				// field for types 2 and 3.
				case 2:
				case 4:// 无目标
					if (this.selectedItem.skillType == 0) {
						sendAction(0, (byte) 3,
								this.selectedItem.id);
					} else {
						sendAction(0, (byte) 2,
								this.selectedItem.id);
					}
					break;
				}
			}
		}
		// The early return in the phase 1 branch skips this line, leaving menuPhase at 0.
		this.menuPhase = phase;
	}

	public synchronized void setFrame(int n) {
	}

	/**
	 * Keys 1 and 3 switch the overlay at any time, even while effects play or no command is open.
	 * Key 1 toggles the player list and key 3 the enemy list; pressing one while the other list is
	 * shown switches straight over, so viewMode 2 plus key 1 gives 1. Other keys reach
	 * handleAction only while command input is open.
	 */
	public void handleKey(int key) {
		if (key == Canvas.KEY_NUM1) {
			// 显示/隐藏我方列表
			if (viewMode == 0 || viewMode == 2)
				viewMode = 1;
			else if (viewMode == 1)
				viewMode = 0;
			return;
		}
		if (key == Canvas.KEY_NUM3 && this.enemyListAllowed) {
			// 显示/隐藏敌方列表
			if (viewMode == 0 || viewMode == 1)
				viewMode = 2;
			else if (viewMode == 2)
				viewMode = 0;
			return;
		}

		if (commandInputOpen) {
			handleAction(key);
		}
		return;
	}

	/**
	 * Draws in this order: the buffer, then units and the effect, then the HUD, then the overlay
	 * on top. An effect with layer 0 is drawn over the units and one with layer 1 under them. The
	 * HUD appears only when nothing is queued, so it stays hidden during the tick that loads the
	 * next effect.
	 */
	public void paint(Graphics g) {
		g.drawImage(this.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		// 播放效果
		if (effectQueue.size() > 0 && currentEffect != null) {
			if (currentEffect.layer == 0)// 后画
			{
				drawUnits(g);
				// 画效果
				drawEffectFrame(currentEffect, g);
			} else if (currentEffect.layer == 1)// 前画
			{
				// 画效果
				drawEffectFrame(currentEffect, g);
				drawUnits(g);
			}
		} else {
			// 画单位
			drawUnits(g);
			if (commandInputOpen && effectQueue.size() == 0) {
				drawHud(g);
			}
		}

		if (this.viewMode == 0) {
			drawSelectedUnit(g);
		} else if (viewMode == 1) {
			this.drawUnitList(g, playerUnits);
		} else if (viewMode == 2) {
			this.drawUnitList(g, enemyUnits);
		}
	}

	/**
	 * Draws the current step of effect. Type 0 blits its frame's cell of effect.image and type 3
	 * draws its text lines. Types 1, 2 and 4 draw nothing here, because their change shows through
	 * the units. A type 4 effect's frame is null, and no branch reads it for that type.
	 */
	private void drawEffectFrame(Effect effect, Graphics g) {
		Frame frame = effect.frames[effect.step];
		g.setClip(0, 0, this.width, this.height);
		if (effect.type == 0) {
			UiRenderer.drawImageRegion(g, effect.image, frame.x, frame.y,
					frame.width, frame.height, frame.srcX, frame.srcY);
		} else if (effect.type == 1 || effect.type == 2) {
			// 单位本身在 drawUnits 中绘制
		} else if (effect.type == 3) {
			// 显示文字
			for (byte i = 0; i < effect.lines.length; i++) {
				// 使用lineheight * i让每行文字依次向上排列
				g.setColor(0x000000);
				// Each line is drawn four times in black, one pixel left, right, up and down, and
				// then once in its own colour, which gives it an outline.
				g.drawString(effect.lines[i], frame.x - 1, frame.y - g.getFont().getHeight() * i,
						Graphics.LEFT | Graphics.TOP);
				g.drawString(effect.lines[i], frame.x + 1, frame.y - g.getFont().getHeight() * i,
						Graphics.LEFT | Graphics.TOP);
				g.drawString(effect.lines[i], frame.x, frame.y  - 1 - g.getFont().getHeight() * i,
						Graphics.LEFT | Graphics.TOP);
				g.drawString(effect.lines[i], frame.x, frame.y  + 1 - g.getFont().getHeight() * i,
						Graphics.LEFT | Graphics.TOP);
				g.setColor(effect.colors[i]);
				g.drawString(effect.lines[i], frame.x, frame.y - g.getFont().getHeight() * i,
						Graphics.LEFT | Graphics.TOP);
			}
		} else if (effect.type == 4) {
			// 在 updateEffect 中处理
		}
	}

	/**
	 * Draws the controls for the current menuPhase, then a black countdown box 20 px wide at the
	 * right edge, y 50.
	 */
	private void drawHud(Graphics g) {
		g.setClip(0, 0, this.width, this.height);
		// 菜单
		switch (menuPhase) {
		case 0:
			// 第一层有四个命令(默认指令) 1.技能 2.道具 3.攻击 4.防御

			// 攻击
			UiRenderer.drawImageRegion(g, UiRenderer.icons, 50, 180, 32, 32, 0,
					0);
			// 技能
			UiRenderer.drawImageRegion(g, UiRenderer.icons, 24, 202, 32, 32,
					96, 0);
			// 道具
			UiRenderer.drawImageRegion(g, UiRenderer.icons, 74, 204, 32, 32,
					32, 0);
			// 防御
			UiRenderer.drawImageRegion(g, UiRenderer.icons, 48, 226, 32, 32,
					64, 0);
			break;
		// The list panel spans x 5..185 from y 35. Rows are 18 px high, starting at y 50 for the
		// highlight bar and y 52 for the text, eight rows at a time. For example, cursorIndex 2
		// puts the bar at y 86 and its text at y 88.
		case 1:
			// 画一个大的框框
			UiRenderer.drawTiled(g, UiRenderer.sheet, 6, 36, 178,
					this.panelHeight - 2, UiRenderer.panelRect[0],
					UiRenderer.panelRect[1], UiRenderer.panelRect[2],
					UiRenderer.panelRect[3]);

			// 画一个边框:带阴影
			g.setClip(0, 0, this.width, this.height);
			g.setColor(0x000000);
			g.drawRoundRect(5, 35, 180, this.panelHeight, 4, 4);
			g.setColor(0xA69480);
			g.drawRect(6, 36, 178, this.panelHeight - 2);
			g.setColor(0xE0CAB1);
			g.drawRoundRect(6, 36, 178, this.panelHeight - 2, 4, 4);

			// The lower arrow shows while items remain below the window: with 10 items it shows
			// for scrollOffset 0 and 1 (8 and 9 are below 10) and hides at 2. The upper arrow
			// shows once scrollOffset is above 0.
			if (this.scrollOffset + 8 < this.menuItems.length) {
				g.setClip(0, 0, this.width, this.height);
				UiRenderer.drawImageRegion(g, UiRenderer.sheet, 95
						- UiRenderer.nextArrowRect[2] / 2, 35 + this.panelHeight - 2
						- UiRenderer.nextArrowRect[3], UiRenderer.nextArrowRect[2],
						UiRenderer.nextArrowRect[3], UiRenderer.nextArrowRect[0],
						UiRenderer.nextArrowRect[1]);
			}
			if (this.scrollOffset > 0) {
				g.setClip(0, 0, this.width, this.height);
				UiRenderer.drawImageRegion(g, UiRenderer.sheet, 95
						- UiRenderer.prevArrowRect[2] / 2, 37, UiRenderer.prevArrowRect[2],
						UiRenderer.prevArrowRect[3], UiRenderer.prevArrowRect[0],
						UiRenderer.prevArrowRect[1]);
			}

			g.setClip(0, 0, this.width, this.height);
			if (menuItems != null && menuItems.length > 0) {
				// 画一个指示符
				g.setColor(0x8292D7);
				int shiftX = 9;
				int itemHeight = 18;
				g.fillRect(shiftX, 50 + cursorIndex * itemHeight,
						172, itemHeight);
				// 技能名称, 每次显示8行
				int textX = 25;
				int textY = 52;
				for (int i = this.scrollOffset, j = 0; i < menuItems.length
						&& j < 8; i++, j++) {
					// 阴影
					g.setColor(0x000000);
					g.drawString(menuItems[i].label, textX, textY + 1
							+ j * itemHeight,
							Graphics.LEFT | Graphics.TOP);

					// The row whose offset from scrollOffset equals cursorIndex gets the highlight
					// colour.
					if (i - this.scrollOffset == cursorIndex) {
						g.setColor(0xFFD5C8);
					} else {
						g.setColor(0xFFFFFF);
					}
					g.drawString(menuItems[i].label, textX, textY + j
							* itemHeight,
							Graphics.LEFT | Graphics.TOP);
				}
				// The OK button is drawn at x 155 beside the selected row, 5 px above its text.
				UiRenderer.drawImageRegion(g, UiRenderer.sheet, 155, textY
						+ cursorIndex * itemHeight - 5,
						UiRenderer.okButtonRect[2], UiRenderer.okButtonRect[3],
						UiRenderer.okButtonRect[0], UiRenderer.okButtonRect[1]);
			} else {
				String text = "";
				if (menuKind == 0)
					text = "无技能可用";
				else
					text = "无道具可用";
				// 阴影
				g.setColor(0x000000);
				g.drawString(text, 30, 45, Graphics.TOP | Graphics.LEFT);

				// 文字
				g.setColor(0xFFFFFF);
				g.drawString(text, 29, 44, Graphics.TOP | Graphics.LEFT);
			}
			break;
		case 2:
			// The marker is drawn 10 px right of the target's left edge and moves down 0 to 3 px
			// as markerOffset cycles, so its speed follows the paint rate.
			if (this.targetUnit != null) {
				UiRenderer.drawImageRegion(g, UiRenderer.icons,
						targetUnit.x + 10, targetUnit.y + markerOffset,
						12, 18, 72, 32);
				markerOffset++;
				if (markerOffset > 3)
					markerOffset = 0;
			}
			break;
		}

		g.setClip(0, 0, this.width, this.height);
		// 画一个小小的剩余时间. 绿色字体, 黑色背景
		g.setColor(0x000000);
		g.fillRect(this.width - 20, 50, 20, 20);
		g.setColor(186, 255, 0);
		// Whole seconds by integer division: 29999 ms shows 29, and anything under one second
		// shows 0.
		g.drawString(Integer.toString((int) (countdownMs / 1000)), this.width - 18,
				52, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * 绘制自己
	 * 
	 * @param g
	 */
	private void drawSelectedUnit(Graphics g) {
		// Top panel for the player's own unit: a frame 32 px high, a portrait cell chosen by
		// game.gender (0 takes the cell at x 20, any other value the cell at x 0), HP/MP bars with
		// the level, and status icons below. Nothing is drawn before readUnits has found the unit.
		if (selectedUnit == null)
			return;
		UiRenderer.drawFrame(g, 0, 32);
		UiRenderer
				.drawImageRegion(g, UiRenderer.icons, 42, 4, 20, 20,
						((game.gender == 0) ? 1 : 0) * 20, 40);
		UiRenderer.drawStatBars(g, selectedUnit.hp,
				selectedUnit.maxHp, selectedUnit.mp,
				selectedUnit.maxMp, selectedUnit.level, 68, 4);

		this.drawStatusIcons(g, selectedUnit, 32, 20);
	}

	/**
	 * 绘制一方的单位列表
	 * 
	 * @param g
	 */
	private void drawUnitList(Graphics g, Unit[] units) {
		// Stacks one 54 px panel per unit with a 2 px gap, so rows start at y 0, 56 and 112. Null
		// entries, such as removed enemies, are skipped without leaving a gap.
		if (units == null)
			return;
		int rowY = 0;
		int rowHeight = 54;
		// 一次一个
		for (int i = 0; i < units.length; i++) {
			if (units[i] == null)
				continue;

			UiRenderer.drawFrame(g, rowY, rowHeight);

			// name
			g.setColor(0x000000);
			g.drawString(units[i].name, 43, rowY + 3,
					Graphics.TOP | Graphics.LEFT);

			g.setColor(0xFFFFFF);
			g.drawString(units[i].name, 42, rowY + 2,
					Graphics.TOP | Graphics.LEFT);

			UiRenderer.drawStatBars(g, units[i].hp,
					units[i].maxHp, units[i].mp,
					units[i].maxMp, units[i].level, 42, rowY
							+ 18 + 6);

			// 绘制状态图标
			this.drawStatusIcons(g, units[i], 68, rowY + 20);
			rowY += (rowHeight + 2);
		}
	}

	/**
	 * Each state byte picks an 11 by 11 cell from a vertical strip in state.png at srcY state *
	 * 11, drawn left to right 11 px apart. States {2, 0} give cells at srcY 22 and 0, drawn at x
	 * and x + 11. A unit with no states draws nothing, and state.png is not loaded for it.
	 */
	private void drawStatusIcons(Graphics g, Unit unit, int x, int y) {
		if (unit.states != null && unit.states.length > 0) {
			if (stateImage == null)
				stateImage = UiRenderer.loadImage("/state.png");
			// 向右排列, 每个图标 11 象素
			for (int i = 0; i < unit.states.length; i++) {
				UiRenderer.drawImageRegion(g, stateImage, x + i * 11, y,
						11, 11, 0, unit.states[i] * 11);
			}
		}
	}

	/**
	 * A unit with no image is skipped whole, including its name and pet. The level is drawn only
	 * for alignment 0, 10 px above the pet position. The name is centred on the image: with an
	 * image 40 px wide and a name 24 px wide it starts at x + 8, 14 px above the image for side 0
	 * and right under it otherwise. A dead unit gets the death animation on top.
	 */
	private void drawUnit(Graphics g, Unit unit) {
		if (unit == null || unit.image == null)
			return;

		g.setClip(0, 0, this.width, this.height);

		// Draw the body
		g.drawImage(unit.image, unit.x, unit.y, Graphics.LEFT
				| Graphics.TOP);

		// Draw level
		if (unit.alignment == 0) {
			textBuffer.setLength(0);
			textBuffer.append(unit.level);
			UiRenderer.drawDigits(g, this.textBuffer, unit.petX,
					unit.petY - 10);
			textBuffer.setLength(0);
		}

		// Draw the name, above the body (player side) or below it (enemy side)
		g.setClip(0, 0, this.width, this.height);
		int x;
		int y;

		if (unit.side == 0) {
			// player unit : centerTop
			x = unit.x + (unit.image.getWidth()
					- g.getFont().stringWidth(unit.name)) / 2;
			y = unit.y - 18 + 4;
		} else {
			// enemy unit : centerBottom
			x = unit.x + (unit.image.getWidth()
					- g.getFont().stringWidth(unit.name)) / 2;
			y = unit.y + unit.image.getHeight();
		}

		// 阴影
		g.setColor(0x000000);
		g.drawString(unit.name, x + 1, y, Graphics.TOP
				| Graphics.LEFT);
		g.drawString(unit.name, x - 1, y, Graphics.TOP
				| Graphics.LEFT);
		g.drawString(unit.name, x, y + 1, Graphics.TOP
				| Graphics.LEFT);
		g.drawString(unit.name, x, y - 1, Graphics.TOP
				| Graphics.LEFT);
		g.setColor(0xFFFFFF);
		g.drawString(unit.name, x, y, Graphics.TOP
				| Graphics.LEFT);

		// 显示宠物
		if (unit.petImage != null) {
			g.drawImage(unit.petImage, unit.petX, unit.petY,
					Graphics.TOP | Graphics.LEFT);
		}

		// Draw Death
		if (unit.state == 1) {
			drawDeathAnimation(g, unit);
		}
	}

	/**
	 * Draws nothing until both lists exist. The unit moved by a type 1 or 2 effect is left out of
	 * the loops and drawn after everyone else, so the moving unit or its pet passes in front of
	 * the others. The match is by id.
	 */
	private void drawUnits(Graphics g) {
		if (playerUnits == null || enemyUnits == null)
			return;

		boolean skipUnit = false;
		for (int i = 0; i < playerUnits.length; i++) {
			if (playerUnits[i] == null)
				continue;

			if (currentEffect != null
					&& (currentEffect.type == 1 || currentEffect.type == 2)
					&& playerUnits[i].id == currentEffect.unit.id) {
				skipUnit = true;
				continue;
			}
			drawUnit(g, playerUnits[i]);
		}
		for (int i = 0; i < enemyUnits.length; i++) {
			if (enemyUnits[i] == null)
				continue;

			if (currentEffect != null
					&& (currentEffect.type == 1 || currentEffect.type == 2)
					&& enemyUnits[i].id == currentEffect.unit.id) {
				skipUnit = true;
				continue;
			}
			drawUnit(g, enemyUnits[i]);
		}
		// 后画
		if (skipUnit)
			drawUnit(g, currentEffect.unit);
	}

	/**
	 * Plays six cells of dead.png stacked vertically, one per call. Each cell is centred on the
	 * unit and ends 2 px below its image. The clip is set to the cell's screen rectangle and the
	 * whole sheet is drawn shifted up by the cell's source y, so only that cell shows. For cell 2,
	 * the 40 by 50 window sits at unit.x + w/2 - 20 with the sheet moved up 100 px.
	 */
	private void drawDeathAnimation(Graphics g, Unit unit) {
		if (deadImage == null)
			deadImage = UiRenderer.loadImage("/dead.png");
		// deathFrame wraps from 6 back to 0 before use, so the cells loop for as long as the unit
		// is drawn dead.
		if (unit.deathFrame > 5)
			unit.deathFrame = 0;
		int frameX = 0;
		int frameY = 0;
		int width = 0;
		int height = 0;
		int imageX = 0;
		int imageY = 0;

		if (unit.deathFrame == 0) {
			frameX = unit.x + unit.image.getWidth() / 2 - 21;
			frameY = unit.y + unit.image.getHeight() + 2 - 49;
			imageX = 0;
			imageY = 0;
			width = 43;
			height = 49;
		} else if (unit.deathFrame == 1) {
			frameX = unit.x + unit.image.getWidth() / 2 - 21;
			frameY = unit.y + unit.image.getHeight() + 2 - 51;
			imageX = 0;
			imageY = 49;
			width = 43;
			height = 51;
		} else if (unit.deathFrame == 2) {
			frameX = unit.x + unit.image.getWidth() / 2 - 20;
			frameY = unit.y + unit.image.getHeight() + 2 - 50;
			imageX = 0;
			imageY = 100;
			width = 40;
			height = 50;
		} else if (unit.deathFrame == 3) {
			frameX = unit.x + unit.image.getWidth() / 2 - 20;
			frameY = unit.y + unit.image.getHeight() + 2 - 54;
			imageX = 0;
			imageY = 150;
			width = 41;
			height = 54;
		} else if (unit.deathFrame == 4) {
			frameX = unit.x + unit.image.getWidth() / 2 - 20;
			frameY = unit.y + unit.image.getHeight() + 2 - 47;
			imageX = 0;
			imageY = 204;
			width = 41;
			height = 47;
		} else if (unit.deathFrame == 5) {
			frameX = unit.x + unit.image.getWidth() / 2 - 21;
			frameY = unit.y + unit.image.getHeight() + 2 - 45;
			imageX = 0;
			imageY = 251;
			width = 43;
			height = 45;
		}
		g.setClip(frameX, frameY, width, height);
		g.drawImage(deadImage, frameX - imageX, frameY - imageY, Graphics.TOP
				| Graphics.LEFT);
		unit.deathFrame++;
	}

	/**
	 * Applies the current frame of effect and advances it. setDelay calls it with currentEffect,
	 * and the step and end checks read currentEffect, so the two must be the same object. Type 1
	 * moves the unit, type 2 moves its pet, and type 4 writes the final HP and MP, clamping
	 * negatives to 0; types 0 and 3 change nothing here.
	 */
	private void updateEffect(Effect effect) {
		Frame frame = effect.frames[effect.step];

		// 修改位置等
		if (effect.type == 0) {
			// 原地效果..已经初始化了位置
		} else if (effect.type == 1) {
			effect.unit.x = frame.x;
			effect.unit.y = frame.y;
		} else if (effect.type == 2) {
			effect.unit.petX = frame.x;
			effect.unit.petY = frame.y;
		} else if (effect.type == 3) {
			// 文字效果...

		} else if (effect.type == 4) {
			// 强制更新
			effect.unit.hp = effect.hp;
			effect.unit.mp = effect.mp;
			if (effect.unit.hp < 0)
				effect.unit.hp = 0;
			if (effect.unit.mp < 0)
				effect.unit.mp = 0;
		}

		// After the last frame the effect ends. If its unit has HP at or below 0 and is still
		// alive, it falls: with alignment 1 it stays in its list with state 1, otherwise every
		// enemyUnits entry with its id becomes null. During a round, HP changes through the type 4
		// effect queued after an entry's animations, so earlier effects of that entry still see
		// the old HP.
		currentEffect.step++;
		// 完成
		if (currentEffect.step > currentEffect.frames.length - 1) {
			// 如果 hp过小, 则标记死亡或退场
			if (currentEffect.unit.hp <= 0
					&& currentEffect.unit.state == 0) {
				if (currentEffect.unit.alignment == 1) {
					// 我方死亡
					currentEffect.unit.state = 1;
				} else if (enemyUnits != null) {
					// 敌方被打倒,即被清理掉
					for (int i = 0; i < enemyUnits.length; i++) {
						if (enemyUnits[i] != null
								&& enemyUnits[i].id == currentEffect.unit.id) {
							enemyUnits[i] = null;
						}
					}
				}
			}

			// 删除当前效果
			synchronized (this) {
				// The queue head is removed under this screen's monitor, the same one the
				// synchronized setFrame uses.
				this.effectQueue.removeElementAt(0);
			}
			currentEffect = null;
		}
	}

	/**
	 * Called each tick with the elapsed milliseconds. Each call does one of four things and
	 * returns: sends the poll, advances the current effect, loads the next effect, or handles the
	 * idle battle state. An effect of n frames therefore takes n + 1 ticks; for example, a
	 * 13-frame move path takes 14.
	 */
	public void setDelay(long deltaMs) {
		elapsedMs += deltaMs;
		// The poll: after 3 s of waiting with no command open and none in flight, an empty action
		// (type 0) asks the server for the next result. sendAction sets busy, so the poll is not
		// repeated until readBattleResult clears busy and resets elapsedMs.
		if (elapsedMs > 3000 && battleState == 1 && !this.commandInputOpen
				&& !this.busy) {
			sendAction(0, (byte) 0, 0);
			return;
		}
		// 播放效果
		if (currentEffect != null) {
			this.updateEffect(currentEffect);
			this.requestRepaint();
			return;
		} else if (effectQueue.size() > 0) {
			// Only loads the next effect; its first frame is applied on the following tick.
			currentEffect = (Effect) effectQueue.elementAt(0);
			requestRepaint();
			return;
		} else {
			currentEffect = null;
			requestRepaint();
			// With the queue drained and battleState 0, the first tick opens input with 30000 ms
			// on the action pad. Later ticks count down, and at 0 a plain attack is sent to the
			// first live enemy. If no enemy is alive nothing is sent and the countdown stays at 0.
			if (battleState == 0) {
				if (!this.commandInputOpen) {
					commandInputOpen = true;
					// 30s
					countdownMs = 30000;
					this.menuPhase = 0;
				} else {
					countdownMs -= deltaMs;
					if (countdownMs <= 0) {
						// 超时: 攻击第一个活着的敌人
						for (int i = 0; i < enemyUnits.length; i++) {
							if (enemyUnits[i] != null
									&& enemyUnits[i].state == 0) {
								sendAction(enemyUnits[i].id, (byte) 1,
										0);
								break;
							}
						}
						countdownMs = 0;
						return;
					}
				}
			} else if (this.battleState == 2)// terminate
			{
				// State 2 ends the battle only after every queued effect has played, by handing
				// control back through game.restorePreviousScene.
				this.requestRepaint();
				game.restorePreviousScene();
				return;
			}
			return;
		}
	}

	/**
	 * Handles message 118 (unit lists) and message 119 (round results), and passes every other
	 * command to game.previousScene when one exists. Both handled kinds begin with a status byte,
	 * and 0 means the payload follows. Returns true once the message is consumed, and false if
	 * reading the status or error text threw.
	 */
	public boolean loadData(byte command, DataInputStream inStream) {
		try {
			// 其它消息交给上一个场景处理
			if (command != 118 && command != 119
					&& game.previousScene != null)
				return game.previousScene.loadData(command, inStream);

			// A non-zero leading byte means the payload is an error text. It goes to
			// game.messages and the message counts as handled.
			if (inStream.readByte() != 0) {
				String text = inStream.readUTF();
				game.setWaiting(false);
				game.messages.addElement(text);
				return true;
			}

			switch (command) {
			case 118: {
				readUnits(inStream);
			}
				break;
			case 119: {
				readBattleResult(inStream);
			}
				break;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The position table is chosen by side size: one unit, two units, or more. Each table is
	 * indexed by list position, so it needs a row for every unit on that side. The unit whose id
	 * is game.id becomes selectedUnit.
	 */
	private void linkUnitPositions() {
		// Every list entry must be non-null, which holds here because readUnits, the only caller,
		// has just filled both arrays. A player pet sits 15 px up and left of its owner, so a unit
		// at (100, 150) gets its pet at (85, 135).
		int[][] positions;

		if (this.playerUnits.length == 1) {
			positions = GameConfig.playerSlots1;
		} else if (this.playerUnits.length == 2) {
			positions = GameConfig.playerSlots2;
		} else {
			positions = GameConfig.playerSlots3;
		}
		for (int i = 0; i < this.playerUnits.length; i++) {
			if (this.playerUnits[i].id == game.id) {
				this.selectedUnit = this.playerUnits[i];
			}
			this.playerUnits[i].x = positions[i][0];
			this.playerUnits[i].y = positions[i][1];

			// Calculate pet location
			this.playerUnits[i].petX = this.playerUnits[i].x - 15;
			this.playerUnits[i].petY = this.playerUnits[i].y - 15;
		}

		if (this.enemyUnits.length == 1) {
			positions = GameConfig.enemySlots1;
		} else if (this.enemyUnits.length == 2) {
			positions = GameConfig.enemySlots2;
		} else {
			positions = GameConfig.enemySlots3;
		}
		// An enemy pet sits at the bottom-right corner of the enemy image. An enemy without an
		// image has no such corner, and drawUnit skips it.
		for (int i = 0; i < this.enemyUnits.length; i++) {
			this.enemyUnits[i].x = positions[i][0];
			this.enemyUnits[i].y = positions[i][1];
			if (this.enemyUnits[i].image == null)
				continue;

			// Calculate pet location
			this.enemyUnits[i].petX = this.enemyUnits[i].x
					+ this.enemyUnits[i].image.getWidth();
			this.enemyUnits[i].petY = this.enemyUnits[i].y
					+ this.enemyUnits[i].image.getHeight();
		}
	}

	/**
	 * Payload after the status byte: a player count byte; per unit an int id, a UTF name, a short
	 * image id, a short pet id, short HP, max HP, MP and max MP, and a byte level. Then come an
	 * alignment byte shared by all enemies, an enemy count and the same unit records. Last come an
	 * image count and, per image, a short id, a short length and that many bytes. Units then take
	 * their decoded images, pets load from resources, positions are assigned and the waiting state
	 * ends.
	 */
	private void readUnits(DataInputStream inStream) {
		try {
			// Counts are signed bytes, so each list holds at most 127 units.
			byte count = inStream.readByte();
			this.playerUnits = new Unit[count];

			for (byte i = 0; i < count; i++) {
				Unit unit = new Unit();
				unit.alignment = 1;
				unit.side = 0;
				unit.id = inStream.readInt();
				unit.name = inStream.readUTF();
				unit.imageId = inStream.readShort();
				unit.petId = inStream.readShort();
				unit.hp = inStream.readShort();
				unit.maxHp = inStream.readShort();
				unit.mp = inStream.readShort();
				unit.maxMp = inStream.readShort();
				unit.level = inStream.readByte();
				this.playerUnits[i] = unit;
			}

			byte enemyAlignment = inStream.readByte();
			count = inStream.readByte();
			this.enemyUnits = new Unit[count];

			for (byte i = 0; i < count; i++) {
				Unit unit = new Unit();
				unit.alignment = enemyAlignment;
				unit.side = 1;
				unit.id = inStream.readInt();
				unit.name = inStream.readUTF();
				unit.imageId = inStream.readShort();
				unit.petId = inStream.readShort();
				unit.hp = inStream.readShort();
				unit.maxHp = inStream.readShort();
				unit.mp = inStream.readShort();
				unit.maxMp = inStream.readShort();
				unit.level = inStream.readByte();
				this.enemyUnits[i] = unit;
			}

			// 形象图片
			count = inStream.readByte();
			Hashtable images = new Hashtable();
			for (byte i = 0; i < count; i++) {
				short imageId = inStream.readShort();
				byte[] data = new byte[inStream.readShort()];
				inStream.readFully(data);
				Image image = UiRenderer.loadImageBytes(data);
				// An image that fails to decode is not stored, so units using its id keep a null
				// image and drawUnit skips them.
				if (image != null)
					images.put(new Short(imageId), image);
			}

			for (int i = 0; i < this.playerUnits.length; i++) {
				if (this.playerUnits[i].imageId >= 0) {
					this.playerUnits[i].image = (Image) images
							.get(new Short(this.playerUnits[i].imageId));
				}
				// Pet images come from resources named by id; for example, pet id 3 loads
				// /pet3.png.
				if (this.playerUnits[i].petId > 0) {
					this.playerUnits[i].petImage = UiRenderer
							.loadImage("/pet" + this.playerUnits[i].petId + ".png");
				}
			}

			for (int i = 0; i < this.enemyUnits.length; i++) {
				if (this.enemyUnits[i].imageId >= 0) {
					this.enemyUnits[i].image = (Image) images
							.get(new Short(this.enemyUnits[i].imageId));
				}
				if (this.enemyUnits[i].petId > 0) {
					this.enemyUnits[i].petImage = UiRenderer
							.loadImage("/pet" + this.enemyUnits[i].petId + ".png");
				}
			}

			// link unit
			linkUnitPositions();

			game.setWaiting(false);
			requestRepaint();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 发送一个动作. actionType: 0: 无动作, 1: 攻击, 2: 使用道具, 3: 使用技能, 4: 防御.
	 * skillOrItemId: 道具或者技能ID, targetId: 目标id
	 */
	private void sendAction(int targetId, byte actionType,
			int skillOrItemId) {
		try {
			// The state flags are set before anything is written, so key input, the countdown and
			// the poll stop even if writing throws.
			this.busy = true;
			this.battleState = 1;
			this.commandInputOpen = false;
			this.countdownMs = 0;
			this.selectedItem = null;
			this.targetUnit = null;
			outBuffer.reset();
			// Layout: the action byte; types 1 to 3 add the int target id; types 2 and 3 add the
			// int skill or item id. A plain attack is 5 bytes, a skill or item use 9, and defend
			// or the empty poll 1. The bytes go out as command 119.
			outStream.writeByte(actionType);
			if (actionType > 0 && actionType < 4) {
				// targetId && additional value
				outStream.writeInt(targetId);
				if (actionType == 2 || actionType == 3) {
					outStream.writeInt(skillOrItemId);
				}
			}// else noop
			if (targetId != 0) {
				this.commandInputOpen = false;
			}
			this.network.enqueue((byte) 119,
					this.outBuffer.toByteArray());
			this.outBuffer.reset();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Searches players first, and enemies only if no player matched; within a list the last match
	 * wins. Returns null for ids not on the field, such as an enemy that has already been removed.
	 */
	private Unit findUnit(int id) {
		Unit target = null;
		for (int i = 0; i < playerUnits.length; i++) {
			if (playerUnits[i] != null && playerUnits[i].id == id)
				target = playerUnits[i];
		}
		if (target == null) {
			for (int i = 0; i < enemyUnits.length; i++) {
				if (enemyUnits[i] != null && enemyUnits[i].id == id)
					target = enemyUnits[i];
			}
		}
		return target;
	}

	/**
	 * Builds the floating text over target, or returns null when there is no message and both
	 * deltas are 0. Lines are ordered message first (wrapped at 100 px), then HP, then MP: hpDelta
	 * -15 gives HP-15 and 20 gives HP+20. All lines share one colour: yellow for textColor 0,
	 * green otherwise.
	 */
	private Effect buildTextEffect(final Unit target, short hpDelta, short mpDelta,
			String message, byte textColor) {
		Effect effect = new Effect();
		effect.unit = target;
		effect.type = 3;
		byte lineCount = 0;
		if (hpDelta != 0)
			lineCount++;
		if (mpDelta != 0)
			lineCount++;

		String[] lines = null;
		if (message != null && message.length() > 0) {
			// 采用100象素宽的播放框...
			lines = UiRenderer.wrapText(message, 100);
			lineCount += lines.length;
		}

		if (lineCount == 0)
			return null;
		effect.lines = new String[lineCount];
		effect.colors = new int[lineCount];
		byte index = 0;
		// bright green
		int color = 0x0000FF00;
		if (textColor == 0) {
			// bright yellow
			color = 0x00ffff00;
		}
		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				effect.lines[index] = lines[i];
				effect.colors[index] = color;
				index++;
			}
		}
		if (hpDelta != 0) {
			if (hpDelta > 0)
				effect.lines[index] = "HP+" + hpDelta;
			else
				effect.lines[index] = "HP" + hpDelta;
			effect.colors[index] = color;
			index++;
		}
		if (mpDelta != 0) {
			if (mpDelta > 0)
				effect.lines[index] = "MP+" + mpDelta;
			else
				effect.lines[index] = "MP" + mpDelta;
			effect.colors[index] = color;
			index++;
		}

		// Frames 0 to 4 rise 2 px each, starting 20 px below the target's top. Frames 5 to 14 are
		// the same object as frame 4, so the text then holds still. For target.y 100 the y runs
		// 120, 118, 116, 114, 112 and stays at 112 for ten ticks.
		effect.frames = new Frame[15];
		for (int i = 0; i < effect.frames.length; i++)
			effect.frames[i] = new Frame();

		effect.frames[0].x = target.x;
		effect.frames[0].y = target.y + 20;
		effect.frames[1].x = effect.frames[0].x;
		effect.frames[1].y = effect.frames[0].y - 2;
		effect.frames[2].x = effect.frames[1].x;
		effect.frames[2].y = effect.frames[1].y - 2;
		effect.frames[3].x = effect.frames[2].x;
		effect.frames[3].y = effect.frames[2].y - 2;
		effect.frames[4].x = effect.frames[3].x;
		effect.frames[4].y = effect.frames[3].y - 2;
		for (int i = 5; i < 15; i++) {
			effect.frames[i] = effect.frames[i - 1];
		}
		effect.layer = 0;
		return effect;
	}

	/**
	 * Opens a shield in four widths (6, 12, 26 and 36 px), centred on the target and ending 2 px
	 * above its image bottom. It holds the widest width for four ticks, then closes by reusing the
	 * same frames in reverse. The target must have an image. type stays 0, so this plays in place.
	 */
	private Effect buildDefendEffect(final Unit target) {
		if (defendImage == null)
			defendImage = UiRenderer.loadImage("/defend.png");
		Effect effect = new Effect();
		effect.unit = target;
		effect.image = defendImage;
		effect.frames = new Frame[10];
		for (int i = 0; i < effect.frames.length; i++)
			effect.frames[i] = new Frame();

		int width = target.image.getWidth();
		int height = target.image.getHeight();

		effect.frames[0].x = target.x + width / 2 - 3;
		effect.frames[0].y = target.y + height - 2 - 37;
		// 偏移
		effect.frames[0].srcX = 0;
		effect.frames[0].srcY = 0;
		effect.frames[0].width = 6;
		effect.frames[0].height = 37;
		effect.frames[1].x = target.x + width / 2 - 6;
		effect.frames[1].y = target.y + height - 2 - 37;
		effect.frames[1].srcX = 0;
		effect.frames[1].srcY = 37;
		effect.frames[1].width = 12;
		effect.frames[1].height = 37;
		effect.frames[2].x = target.x + width / 2 - 13;
		effect.frames[2].y = target.y + height - 2 - 37;
		effect.frames[2].srcX = 0;
		effect.frames[2].srcY = 74;
		effect.frames[2].width = 26;
		effect.frames[2].height = 37;
		effect.frames[3].x = target.x + width / 2 - 18;
		effect.frames[3].y = target.y + height - 2 - 37;
		effect.frames[3].srcX = 0;
		effect.frames[3].srcY = 111;
		effect.frames[3].width = 36;
		effect.frames[3].height = 37;
		effect.frames[4] = effect.frames[3];
		effect.frames[5] = effect.frames[3];
		effect.frames[6] = effect.frames[3];
		effect.frames[7] = effect.frames[2];
		effect.frames[8] = effect.frames[1];
		effect.frames[9] = effect.frames[0];
		effect.layer = 0;
		return effect;
	}

	/**
	 * Twelve cells in three runs of four, each run stepping by a quarter of the target's size. The
	 * first run moves down and right from the top-left, the second down and left from the right
	 * edge, and the third falls down the middle. For an image 40 by 48 the steps are 10 and 12 px,
	 * so frame 0 sits at (x - 18, y - 16).
	 */
	private Effect buildDd2Effect(final Unit target) {
		if (dd2Image == null)
			dd2Image = UiRenderer.loadImage("/dd2.png");
		Effect effect = new Effect();
		effect.unit = target;
		effect.image = dd2Image;
		effect.frames = new Frame[12];
		for (int i = 0; i < effect.frames.length; i++)
			effect.frames[i] = new Frame();

		int width = target.image.getWidth();
		int frameHeight = target.image.getHeight() / 4;
		int frameWidth = width / 4;
		// 4个象限推进
		for (int i = 0; i < 4; i++) {
			effect.frames[i].x = target.x - 28 + (i + 1) * frameWidth;
			effect.frames[i].y = target.y - 28 + (i + 1) * frameHeight;
			// 偏移
			effect.frames[i].srcX = 0;
			effect.frames[i].srcY = 28;
			effect.frames[i].width = 28;
			effect.frames[i].height = 28;
		}
		for (int i = 0; i < 4; i++) {
			effect.frames[4 + i].x = target.x + width - ((i + 1) * frameWidth);
			effect.frames[4 + i].y = target.y - 28 + (i + 1) * frameHeight;
			// 偏移
			effect.frames[4 + i].srcX = 0;
			effect.frames[4 + i].srcY = 0;
			effect.frames[4 + i].width = 28;
			effect.frames[4 + i].height = 28;
		}
		for (int i = 0; i < 4; i++) {
			effect.frames[8 + i].x = target.x + (width - 15) / 2;
			effect.frames[8 + i].y = target.y - 35 + (i + 1) * frameHeight;
			// 偏移
			effect.frames[8 + i].srcX = 0;
			effect.frames[8 + i].srcY = 56;
			effect.frames[8 + i].width = 15;
			effect.frames[8 + i].height = 35;
		}
		effect.layer = 0;
		return effect;
	}

	/**
	 * Seven 58 px wide frames played 0, 1, 2, 3, 2, 1, 0, centred on the unit and ending 8 px
	 * below its image. Layer 1 draws it before the units, so it shows behind the caster.
	 */
	private Effect buildSingEffect(final Unit target) {
		if (singImage == null)
			singImage = UiRenderer.loadImage("/sing.png");
		Effect effect = new Effect();
		effect.unit = target;
		effect.image = singImage;
		effect.frames = new Frame[7];
		for (int i = 0; i < effect.frames.length; i++)
			effect.frames[i] = new Frame();

		int width = target.image.getWidth();
		int height = target.image.getHeight();
		effect.frames[0].x = target.x + width / 2 - 29;
		effect.frames[0].y = target.y + height - 48 + 8;
		// 偏移
		effect.frames[0].srcX = 0;
		effect.frames[0].srcY = 0;
		effect.frames[0].width = 58;
		effect.frames[0].height = 48;
		effect.frames[1].x = target.x + width / 2 - 29;
		effect.frames[1].y = target.y + height - 54 + 8;
		effect.frames[1].srcX = 0;
		effect.frames[1].srcY = 48;
		effect.frames[1].width = 58;
		effect.frames[1].height = 54;
		effect.frames[2].x = target.x + width / 2 - 29;
		effect.frames[2].y = target.y + height - 54 + 8;
		effect.frames[2].srcX = 0;
		effect.frames[2].srcY = 48 * 2 + 6;
		effect.frames[2].width = 58;
		effect.frames[2].height = 54;
		effect.frames[3].x = target.x + width / 2 - 29;
		effect.frames[3].y = target.y + height - 53 + 8;
		effect.frames[3].srcX = 0;
		effect.frames[3].srcY = 48 * 3 + 6 * 2;
		effect.frames[3].width = 58;
		effect.frames[3].height = 53;
		effect.frames[4] = effect.frames[2];
		effect.frames[5] = effect.frames[1];
		effect.frames[6] = effect.frames[0];
		effect.layer = 1;
		return effect;
	}

	/**
	 * targetAttribute 0 uses uphp.png and any other value uses upmp.png. Ten frames show five
	 * cells, each held for two ticks by reusing the Frame object. Each cell sits 6 px higher than
	 * the last, so the glow rises from the target's feet.
	 */
	private Effect buildPotionEffect(final Unit target,
			final byte targetAttribute) {
		// hp 0:
		if (targetAttribute == 0) {
			if (upHpImage == null)
				upHpImage = UiRenderer.loadImage("/uphp.png");
		} else {
			if (upMpImage == null)
				upMpImage = UiRenderer.loadImage("/upmp.png");
		}

		Effect effect = new Effect();
		effect.unit = target;
		if (targetAttribute == 0)
			effect.image = upHpImage;
		else
			effect.image = upMpImage;
		effect.frames = new Frame[10];
		for (int i = 0; i < effect.frames.length; i++)
			effect.frames[i] = new Frame();

		int width = target.image.getWidth();
		int height = target.image.getHeight();
		effect.frames[0].x = target.x + width / 2 - 12;
		effect.frames[0].y = target.y + height - 12;
		// 偏移
		effect.frames[0].srcX = 0;
		effect.frames[0].srcY = 0;
		effect.frames[0].width = 24;
		effect.frames[0].height = 12;
		effect.frames[1] = effect.frames[0];
		effect.frames[2].x = target.x + width / 2 - 14;
		effect.frames[2].y = target.y + height - 19 - 6;
		effect.frames[2].srcX = 0;
		effect.frames[2].srcY = 13;
		effect.frames[2].width = 29;
		effect.frames[2].height = 19;
		effect.frames[3] = effect.frames[2];
		effect.frames[4].x = target.x + width / 2 - 14;
		effect.frames[4].y = target.y + height - 19 - 12;
		effect.frames[4].srcX = 0;
		effect.frames[4].srcY = 33;
		effect.frames[4].width = 29;
		effect.frames[4].height = 19;
		effect.frames[5] = effect.frames[4];
		effect.frames[6].x = target.x + width / 2 - 13;
		effect.frames[6].y = target.y + height - 20 - 18;
		effect.frames[6].srcX = 0;
		effect.frames[6].srcY = 53;
		effect.frames[6].width = 26;
		effect.frames[6].height = 20;
		effect.frames[7] = effect.frames[6];
		effect.frames[8].x = target.x + width / 2 - 12;
		effect.frames[8].y = target.y + height - 21 - 24;
		effect.frames[8].srcX = 0;
		effect.frames[8].srcY = 74;
		effect.frames[8].width = 24;
		effect.frames[8].height = 21;
		effect.frames[9] = effect.frames[8];

		return effect;
	}

	/**
	 * Three cells of cheat.png held for 3, 2 and 2 ticks, anchored near the target's bottom-right
	 * corner.
	 */
	private Effect buildCheatEffect(final Unit target) {
		if (cheatImage == null)
			cheatImage = UiRenderer.loadImage("/cheat.png");
		Effect effect = new Effect();
		effect.unit = target;
		effect.image = cheatImage;
		effect.frames = new Frame[7];
		for (int i = 0; i < effect.frames.length; i++)
			effect.frames[i] = new Frame();

		int width = target.image.getWidth();
		int height = target.image.getHeight();
		effect.frames[0].x = target.x + width - 1 - 42;
		effect.frames[0].y = target.y + height - 5 - 40;
		// 偏移
		effect.frames[0].srcX = 0;
		effect.frames[0].srcY = 0;
		effect.frames[0].width = 42;
		effect.frames[0].height = 40;
		effect.frames[1] = effect.frames[0];
		effect.frames[2] = effect.frames[0];
		effect.frames[3].x = target.x + width + 4 - 32;
		effect.frames[3].y = target.y + height - 4 - 34;
		effect.frames[3].srcX = 0;
		effect.frames[3].srcY = 42 - 2;
		effect.frames[3].width = 32;
		effect.frames[3].height = 34;
		effect.frames[4] = effect.frames[3];
		effect.frames[5].x = target.x + width - 9 - 26;
		effect.frames[5].y = target.y + height - 2 - 24;
		effect.frames[5].srcX = 0;
		effect.frames[5].srcY = 74;
		effect.frames[5].width = 26;
		effect.frames[5].height = 24;
		effect.frames[6] = effect.frames[5];
		effect.layer = 0;
		return effect;
	}

	/**
	 * Six cells of blast.png, one tick each, each centred on the target and bottom-aligned with
	 * its image, so the burst grows upward.
	 */
	private Effect buildBlastEffect(final Unit target) {
		if (blastImage == null)
			blastImage = UiRenderer.loadImage("/blast.png");
		Effect effect = new Effect();
		effect.unit = target;
		effect.image = blastImage;
		effect.frames = new Frame[6];
		for (int i = 0; i < effect.frames.length; i++)
			effect.frames[i] = new Frame();

		int width = target.image.getWidth();
		int height = target.image.getHeight();
		effect.frames[0].x = target.x + width / 2 - 8;
		effect.frames[0].y = target.y + height - 26;
		// 偏移
		effect.frames[0].srcX = 0;
		effect.frames[0].srcY = 0;
		effect.frames[0].width = 17;
		effect.frames[0].height = 26;
		effect.frames[1].x = target.x + width / 2 - 18;
		effect.frames[1].y = target.y + height - 42;
		effect.frames[1].srcX = 0;
		effect.frames[1].srcY = 26;
		effect.frames[1].width = 36;
		effect.frames[1].height = 42;

		effect.frames[2].x = target.x + width / 2 - 20;
		effect.frames[2].y = target.y + height - 40;
		effect.frames[2].srcX = 0;
		effect.frames[2].srcY = 68;
		effect.frames[2].width = 40;
		effect.frames[2].height = 40;
		effect.frames[3].x = target.x + width / 2 - 23;
		effect.frames[3].y = target.y + height - 49;
		effect.frames[3].srcX = 0;
		effect.frames[3].srcY = 108;
		effect.frames[3].width = 46;
		effect.frames[3].height = 49;
		effect.frames[4].x = target.x + width / 2 - 26;
		effect.frames[4].y = target.y + height - 55;
		effect.frames[4].srcX = 0;
		effect.frames[4].srcY = 157;
		effect.frames[4].width = 52;
		effect.frames[4].height = 55;
		effect.frames[5].x = target.x + width / 2 - 19;
		effect.frames[5].y = target.y + height - 62;
		effect.frames[5].srcX = 0;
		effect.frames[5].srcY = 212;
		effect.frames[5].width = 39;
		effect.frames[5].height = 62;
		effect.layer = 0;
		return effect;
	}

	/**
	 * The attacker's pet dashes to the target and back on a type 2 path drawn under the units,
	 * then a blast plays on the target, then green text appears. readBattleResult follows this
	 * with the HP/MP update.
	 */
	private void queueHealEffect(Unit attacker, Unit target, short hpDelta, short mpDelta,
			String message) {
		Effect effect = new Effect();
		effect.unit = attacker;// 发起者
		effect.type = 2;// 移动宠物
		this.buildMovePath(effect, attacker, target);
		effect.layer = 1;
		this.effectQueue.addElement(effect);
		this.effectQueue.addElement(buildBlastEffect(target));

		Effect textEffect = buildTextEffect(target, hpDelta, mpDelta, message, (byte) 1);
		if (textEffect != null)
			this.effectQueue.addElement(textEffect);
	}

	/**
	 * The same pet dash, followed by the HP glow on the target and green text.
	 */
	private void queueSpellEffect(Unit attacker, Unit target, short hpDelta, short mpDelta,
			String message) {
		Effect effect = new Effect();
		effect.unit = attacker;// 发起者
		effect.type = 2;// 移动宠物
		this.buildMovePath(effect, attacker, target);
		effect.layer = 1;
		this.effectQueue.addElement(effect);
		this.effectQueue.addElement(this.buildPotionEffect(target,
				(byte) 0));

		Effect textEffect = buildTextEffect(target, hpDelta, mpDelta, message, (byte) 1);
		if (textEffect != null)
			this.effectQueue.addElement(textEffect);
	}

	/**
	 * The same pet dash, followed by the shield on the target and green text.
	 */
	private void queueShieldEffect(Unit attacker, Unit target, short hpDelta, short mpDelta,
			String message) {
		Effect effect = new Effect();
		effect.unit = attacker;// 发起者
		effect.type = 2;// 移动宠物
		this.buildMovePath(effect, attacker, target);
		effect.layer = 1;
		this.effectQueue.addElement(effect);
		this.effectQueue.addElement(this.buildDefendEffect(target));

		Effect textEffect = buildTextEffect(target, hpDelta, mpDelta, message, (byte) 1);
		if (textEffect != null)
			this.effectQueue.addElement(textEffect);
	}

	// 移到目标处来回晃动, 最后回到原位
	private void buildMovePath(Effect effect, Unit actor, Unit target) {
		// Frame 0 is the mover's start (the unit for type 1, its pet for type 2), and frames 1 to
		// 11 shake around target.x. For target.x 100 the x values are 100, 102, 104, 104, 102,
		// 100, 98, 96, 96, 98, 100. The y centres the mover on the target: target y 50, target
		// height 60 and mover height 40 give 60. For a type 2 move with no pet image, y stays 0.
		effect.frames = new Frame[13];
		for (int i = 0; i < effect.frames.length; i++)
			effect.frames[i] = new Frame();

		int y = 0;
		if (effect.type == 1) {
			effect.frames[0].x = actor.x;
			effect.frames[0].y = actor.y;
			y = target.y + (target.image.getHeight() - actor.image.getHeight()) / 2;
		} else if (effect.type == 2) {
			effect.frames[0].x = actor.petX;
			effect.frames[0].y = actor.petY;
			if (actor.petImage != null) {
				y = target.y + (target.image.getHeight() - actor.petImage.getHeight()) / 2;
			}
		}
		for (int i = 0; i < 3; i++) {
			effect.frames[1 + i].x = target.x + i * 2;
			effect.frames[1 + i].y = y;
		}
		int offset = 2;
		for (int i = 0; i < 5; i++) {
			effect.frames[4 + i].x = target.x + offset * 2;
			effect.frames[4 + i].y = y;
			offset--;
		}
		int back = 2;
		int index = 0;
		while (back >= 0) {
			effect.frames[9 + index].x = target.x - back * 2;
			effect.frames[9 + index].y = y;
			back--;
			index++;
		}
		effect.frames[12] = effect.frames[0];
	}

	/**
	 * Fire from the attacker, a blast on the target, then yellow text.
	 */
	private void queueAttackEffect(Unit attacker, Unit target, short hpDelta, short mpDelta,
			String message) {
		this.effectQueue.addElement(this.buildFireEffect(attacker, target));
		this.effectQueue.addElement(this.buildBlastEffect(target));

		Effect textEffect = buildTextEffect(target, hpDelta, mpDelta, message, (byte) 0);
		if (textEffect != null)
			this.effectQueue.addElement(textEffect);
	}

	/**
	 * Sing on the attacker, the shield on the target, then yellow text.
	 */
	private void queueSingEffect(Unit attacker, Unit target, short hpDelta, short mpDelta,
			String message) {
		this.effectQueue.addElement(this.buildSingEffect(attacker));
		this.effectQueue.addElement(this.buildDefendEffect(target));

		Effect textEffect = buildTextEffect(target, hpDelta, mpDelta, message, (byte) 0);
		if (textEffect != null)
			this.effectQueue.addElement(textEffect);
	}

	/**
	 * Sing on the attacker, then dd2 and a blast on the target, then yellow text.
	 */
	private void queueCheatEffect(Unit attacker, Unit target, short hpDelta, short mpDelta,
			String message) {
		this.effectQueue.addElement(this.buildSingEffect(attacker));
		this.effectQueue.addElement(this.buildDd2Effect(target));
		this.effectQueue.addElement(this.buildBlastEffect(target));

		Effect textEffect = buildTextEffect(target, hpDelta, mpDelta, message, (byte) 0);
		if (textEffect != null)
			this.effectQueue.addElement(textEffect);
	}

	/**
	 * An attacker with alignment 0 runs to the target and back on a type 1 path. Any other
	 * attacker stays put and plays five cells in place. On side 0 they come from fire.png around
	 * its left edge and are drawn under the units; on side 1 they come from downfire.png at its
	 * lower right and are drawn over them.
	 */
	private Effect buildFireEffect(Unit attacker, Unit target) {
		Effect fx = new Effect();
		fx.unit = attacker;// 发起者
		if (attacker.alignment == 0) {
			fx.type = 1;// 移动单位
			this.buildMovePath(fx, attacker, target);
		} else {
			fx.frames = new Frame[5];
			fx.type = 0;// 原地动画
			for (int i = 0; i < fx.frames.length; i++)
				fx.frames[i] = new Frame();

			// image...
			if (attacker.side == 0) {
				if (fireImage == null)
					fireImage = UiRenderer.loadImage("/fire.png");
				fx.image = fireImage;// image
				fx.frames[0].x = attacker.x - 7;
				fx.frames[0].y = attacker.y + 8;
				fx.frames[0].srcX = 0;
				fx.frames[0].srcY = 0;
				fx.frames[0].width = 27;
				fx.frames[0].height = 21;
				fx.frames[1].x = attacker.x - 10;
				fx.frames[1].y = attacker.y + 5;
				fx.frames[1].srcX = 0;
				fx.frames[1].srcY = 21;
				fx.frames[1].width = 35;
				fx.frames[1].height = 25;
				fx.frames[2].x = attacker.x - 19;
				fx.frames[2].y = attacker.y;
				fx.frames[2].srcX = 0;
				fx.frames[2].srcY = 46;
				fx.frames[2].width = 40;
				fx.frames[2].height = 31;
				fx.frames[3].x = attacker.x - 20;
				fx.frames[3].y = attacker.y;
				fx.frames[3].srcX = 0;
				fx.frames[3].srcY = 78;
				fx.frames[3].width = 42;
				fx.frames[3].height = 27;
				fx.frames[4].x = attacker.x - 16;
				fx.frames[4].y = attacker.y;
				fx.frames[4].srcX = 0;
				fx.frames[4].srcY = 106;
				fx.frames[4].width = 13;
				fx.frames[4].height = 27;

				fx.layer = 1;
			} else {
				if (downFireImage == null)
					downFireImage = UiRenderer.loadImage("/downfire.png");
				fx.image = downFireImage;// image
				fx.frames[0].x = attacker.x + 20;
				fx.frames[0].y = attacker.y + 30;
				fx.frames[0].srcX = 0;
				fx.frames[0].srcY = 0;
				fx.frames[0].width = 39;
				fx.frames[0].height = 22;
				fx.frames[1].x = attacker.x + 24;
				fx.frames[1].y = attacker.y + 32;
				fx.frames[1].srcX = 0;
				fx.frames[1].srcY = 22;
				fx.frames[1].width = 39;
				fx.frames[1].height = 27;
				fx.frames[2].x = attacker.x + 24;
				fx.frames[2].y = attacker.y + 24;
				fx.frames[2].srcX = 0;
				fx.frames[2].srcY = 49;
				fx.frames[2].width = 39;
				fx.frames[2].height = 38;
				fx.frames[3].x = attacker.x + 21;
				fx.frames[3].y = attacker.y + 25;
				fx.frames[3].srcX = 0;
				fx.frames[3].srcY = 87;
				fx.frames[3].width = 39;
				fx.frames[3].height = 35;
				fx.frames[4].x = attacker.x + 22;
				fx.frames[4].y = attacker.y + 27;
				fx.frames[4].srcX = 0;
				fx.frames[4].srcY = 122;
				fx.frames[4].width = 39;
				fx.frames[4].height = 34;

				fx.layer = 0;
			}
		}
		return fx;
	}

	/**
	 * Sing on the attacker, then an up.png arrow that rises 4 px per tick from the target's feet,
	 * growing and shrinking through cells 13, 19 and 23 px wide, then yellow text. For an image
	 * bottom at y 150, frame 0 starts at y 140 and frame 7 ends at y 112.
	 */
	private void queueUpEffect(Unit attacker, Unit target, short hpDelta, short mpDelta,
			String message) {
		this.effectQueue.addElement(this.buildSingEffect(attacker));

		if (upImage == null)
			upImage = UiRenderer.loadImage("/up.png");
		Effect fx = new Effect();
		fx.unit = target;
		fx.image = upImage;
		fx.frames = new Frame[8];
		for (int i = 0; i < fx.frames.length; i++)
			fx.frames[i] = new Frame();

		int width = target.image.getWidth();
		int height = target.image.getHeight();
		fx.frames[0].x = target.x + width / 2 - 6;
		fx.frames[0].y = target.y + height - 10;
		// 偏移
		fx.frames[0].srcX = 0;
		fx.frames[0].srcY = 37;
		fx.frames[0].width = 13;
		fx.frames[0].height = 10;
		fx.frames[1].y = fx.frames[0].y - 4;
		fx.frames[1].x = fx.frames[0].x;
		fx.frames[1].srcX = 0;
		fx.frames[1].srcY = 37;
		fx.frames[1].width = 13;
		fx.frames[1].height = 10;
		fx.frames[2].x = target.x + width / 2 - 9;
		fx.frames[2].y = fx.frames[1].y - 4;
		fx.frames[2].srcX = 0;
		fx.frames[2].srcY = 21;
		fx.frames[2].width = 19;
		fx.frames[2].height = 15;
		fx.frames[3].x = target.x + width / 2 - 11;
		fx.frames[3].y = fx.frames[2].y - 4;
		fx.frames[3].srcX = 0;
		fx.frames[3].srcY = 0;
		fx.frames[3].width = 23;
		fx.frames[3].height = 20;

		fx.frames[4].x = fx.frames[3].x;
		fx.frames[4].y = fx.frames[3].y - 4;
		fx.frames[4].srcX = 0;
		fx.frames[4].srcY = 0;
		fx.frames[4].width = 23;
		fx.frames[4].height = 20;

		fx.frames[5].x = fx.frames[2].x;
		fx.frames[5].y = fx.frames[4].y - 4;
		fx.frames[5].srcX = 0;
		fx.frames[5].srcY = 21;
		fx.frames[5].width = 19;
		fx.frames[5].height = 15;

		fx.frames[6].x = fx.frames[0].x;
		fx.frames[6].y = fx.frames[5].y - 4;
		fx.frames[6].srcX = 0;
		fx.frames[6].srcY = 37;
		fx.frames[6].width = 13;
		fx.frames[6].height = 10;

		fx.frames[7].x = fx.frames[0].x;
		fx.frames[7].y = fx.frames[6].y - 4;
		fx.frames[7].srcX = 0;
		fx.frames[7].srcY = 37;
		fx.frames[7].width = 13;
		fx.frames[7].height = 10;

		this.effectQueue.addElement(fx);

		Effect textEffect = buildTextEffect(target, hpDelta, mpDelta, message, (byte) 0);
		if (textEffect != null)
			this.effectQueue.addElement(textEffect);
	}

	/**
	 * The mirror of the up effect: down.png cells fall 4 px per tick from target.y and end 28 px
	 * lower, followed by yellow text.
	 */
	private void queueDownEffect(Unit attacker, Unit target, short hpDelta, short mpDelta,
			String message) {
		this.effectQueue.addElement(this.buildSingEffect(attacker));

		if (downImage == null)
			downImage = UiRenderer.loadImage("/down.png");
		Effect fx = new Effect();
		fx.unit = target;
		fx.image = downImage;
		fx.frames = new Frame[8];
		for (int i = 0; i < fx.frames.length; i++)
			fx.frames[i] = new Frame();

		int width = target.image.getWidth();

		fx.frames[0].x = target.x + width / 2 - 6;
		fx.frames[0].y = target.y;
		// 偏移
		fx.frames[0].srcX = 0;
		fx.frames[0].srcY = 0;
		fx.frames[0].width = 13;
		fx.frames[0].height = 10;
		fx.frames[1].x = fx.frames[0].x;
		fx.frames[1].y = fx.frames[0].y + 4;
		fx.frames[1].srcX = 0;
		fx.frames[1].srcY = 0;
		fx.frames[1].width = 13;
		fx.frames[1].height = 10;
		fx.frames[2].x = target.x + width / 2 - 9;
		fx.frames[2].y = fx.frames[1].y + 4;
		fx.frames[2].srcX = 0;
		fx.frames[2].srcY = 11;
		fx.frames[2].width = 19;
		fx.frames[2].height = 15;
		fx.frames[3].x = target.x + width / 2 - 11;
		fx.frames[3].y = fx.frames[2].y + 4;
		fx.frames[3].srcX = 0;
		fx.frames[3].srcY = 27;
		fx.frames[3].width = 23;
		fx.frames[3].height = 20;

		fx.frames[4].x = fx.frames[3].x;
		fx.frames[4].y = fx.frames[3].y + 4;
		fx.frames[4].srcX = 0;
		fx.frames[4].srcY = 27;
		fx.frames[4].width = 23;
		fx.frames[4].height = 20;

		fx.frames[5].x = fx.frames[2].x;
		fx.frames[5].y = fx.frames[4].y + 4;
		fx.frames[5].srcX = 0;
		fx.frames[5].srcY = 11;
		fx.frames[5].width = 19;
		fx.frames[5].height = 15;

		fx.frames[6].x = fx.frames[0].x;
		fx.frames[6].y = fx.frames[5].y + 4;
		fx.frames[6].srcX = 0;
		fx.frames[6].srcY = 0;
		fx.frames[6].width = 13;
		fx.frames[6].height = 10;

		fx.frames[7].x = fx.frames[0].x;
		fx.frames[7].y = fx.frames[6].y + 4;
		fx.frames[7].srcX = 0;
		fx.frames[7].srcY = 0;
		fx.frames[7].width = 13;
		fx.frames[7].height = 10;

		fx.layer = 0;
		this.effectQueue.addElement(fx);

		Effect effect = buildTextEffect(target, hpDelta, mpDelta, message, (byte) 0);
		if (effect != null)
			this.effectQueue.addElement(effect);
	}

	/**
	 * Fire from the attacker, then a 13-frame poison column: three growing cells, then seven ticks
	 * of the widest. Frames 10 to 12 reuse the Frame objects of frames 2, 1 and 0 and write new y
	 * values 2 px apart above frame 9. Because those objects are shared, frames 0 to 2 also play
	 * at the new heights: with the image bottom at B, frames 2, 1 and 0 sit at B - 45, B - 47 and
	 * B - 49.
	 */
	private void queuePoisonEffect(Unit attacker, Unit target, short hpDelta, short mpDelta,
			String message) {
		this.effectQueue.addElement(this.buildFireEffect(attacker, target));

		if (poisonImage == null)
			poisonImage = UiRenderer.loadImage("/poison.png");
		Effect effect = new Effect();
		effect.unit = target;
		effect.image = poisonImage;
		effect.frames = new Frame[13];
		for (int i = 0; i < effect.frames.length; i++)
			effect.frames[i] = new Frame();

		int width = target.image.getWidth();
		int height = target.image.getHeight();

		effect.frames[0].x = target.x + width / 2 - 5;
		effect.frames[0].y = target.y + height - 51;
		// 偏移
		effect.frames[0].srcX = 0;
		effect.frames[0].srcY = 0;
		effect.frames[0].width = 11;
		effect.frames[0].height = 51;
		effect.frames[1].x = target.x + width / 2 - 7;
		effect.frames[1].y = target.y + height - 46 - 2;
		effect.frames[1].srcX = 0;
		effect.frames[1].srcY = 54;
		effect.frames[1].width = 15;
		effect.frames[1].height = 46;
		effect.frames[2].x = target.x + width / 2 - 12;
		effect.frames[2].y = target.y + height - 35 - 4;
		effect.frames[2].srcX = 0;
		effect.frames[2].srcY = 103;
		effect.frames[2].width = 25;
		effect.frames[2].height = 35;
		for (int i = 0; i < 7; i++) {
			effect.frames[3 + i].x = target.x + width / 2 - 16;
			effect.frames[3 + i].y = target.y + height - 37 - 6;
			effect.frames[3 + i].srcX = 0;
			effect.frames[3 + i].srcY = 140;
			effect.frames[3 + i].width = 32;
			effect.frames[3 + i].height = 37;
		}
		effect.frames[10] = effect.frames[2];
		effect.frames[10].y = effect.frames[9].y - 2;
		effect.frames[11] = effect.frames[1];
		effect.frames[11].y = effect.frames[10].y - 2;
		effect.frames[12] = effect.frames[0];
		effect.frames[12].y = effect.frames[11].y - 2;

		this.effectQueue.addElement(effect);

		Effect textEffect = buildTextEffect(target, hpDelta, mpDelta, message, (byte) 0);
		if (textEffect != null)
			this.effectQueue.addElement(textEffect);
	}

	/**
	 * Fire from the attacker, then cold.png: the first cell is held five ticks and three more
	 * cells follow, all centred on the target and ending 7 px below its image, then yellow text.
	 */
	private void queueColdEffect(Unit attacker, Unit target, short hpDelta, short mpDelta,
			String message) {
		this.effectQueue.addElement(this.buildFireEffect(attacker, target));

		if (coldImage == null)
			coldImage = UiRenderer.loadImage("/cold.png");
		Effect effect = new Effect();
		effect.unit = target;
		effect.image = coldImage;
		effect.frames = new Frame[8];
		for (int i = 0; i < effect.frames.length; i++)
			effect.frames[i] = new Frame();

		int width = target.image.getWidth();
		int height = target.image.getHeight();

		for (int i = 0; i < 5; i++) {
			effect.frames[i].x = target.x + width / 2 - 21;
			effect.frames[i].y = target.y + height - 50 + 7;
			// 偏移
			effect.frames[i].srcX = 0;
			effect.frames[i].srcY = 0;
			effect.frames[i].width = 43;
			effect.frames[i].height = 50;
		}
		effect.frames[5].x = target.x + width / 2 - 21;
		effect.frames[5].y = target.y + height - 50 + 7;
		effect.frames[5].srcX = 0;
		effect.frames[5].srcY = 50;
		effect.frames[5].width = 43;
		effect.frames[5].height = 50;
		effect.frames[6].x = target.x + width / 2 - 22;
		effect.frames[6].y = target.y + height - 50 + 7;
		effect.frames[6].srcX = 0;
		effect.frames[6].srcY = 100;
		effect.frames[6].width = 45;
		effect.frames[6].height = 50;
		effect.frames[7].x = target.x + width / 2 - 22;
		effect.frames[7].y = target.y + height - 60 + 7;
		effect.frames[7].srcX = 0;
		effect.frames[7].srcY = 150;
		effect.frames[7].width = 45;
		effect.frames[7].height = 60;

		this.effectQueue.addElement(effect);

		Effect textEffect = buildTextEffect(target, hpDelta, mpDelta, message, (byte) 0);
		if (textEffect != null)
			this.effectQueue.addElement(textEffect);
	}

	/**
	 * Sing on the attacker, then the HP or MP glow chosen by targetAttribute on the target, then
	 * yellow text.
	 */
	private void queuePotionEffect(Unit attacker, Unit target, short hpDelta, short mpDelta,
			String message, byte targetAttribute) {
		this.effectQueue.addElement(this.buildSingEffect(attacker));
		this.effectQueue.addElement(this.buildPotionEffect(target, targetAttribute));

		Effect textEffect = buildTextEffect(target, hpDelta, mpDelta, message, (byte) 0);
		if (textEffect != null)
			this.effectQueue.addElement(textEffect);
	}

	/**
	 * Fire from the attacker, then four 49 px wide cells of wind.png, bottom-aligned on the target
	 * and played forward and back, then yellow text.
	 */
	private void queueWindEffect(Unit attacker, Unit target, short hpDelta, short mpDelta,
			String message) {
		this.effectQueue.addElement(this.buildFireEffect(attacker, target));

		if (windImage == null)
			windImage = UiRenderer.loadImage("/wind.png");
		Effect effect = new Effect();
		effect.unit = target;
		effect.image = windImage;
		effect.frames = new Frame[8];
		for (int i = 0; i < effect.frames.length; i++)
			effect.frames[i] = new Frame();

		int width = target.image.getWidth();
		int height = target.image.getHeight();
		effect.frames[0].x = target.x + width / 2 - 24;
		effect.frames[0].y = target.y + height - 53;
		// 偏移
		effect.frames[0].srcX = 0;
		effect.frames[0].srcY = 0;
		effect.frames[0].width = 49;
		effect.frames[0].height = 53;
		effect.frames[1].x = target.x + width / 2 - 24;
		effect.frames[1].y = target.y + height - 52;
		effect.frames[1].srcX = 0;
		effect.frames[1].srcY = 53;
		effect.frames[1].width = 49;
		effect.frames[1].height = 52;
		effect.frames[2].x = target.x + width / 2 - 24;
		effect.frames[2].y = target.y + height - 46;
		effect.frames[2].srcX = 0;
		effect.frames[2].srcY = 52 * 2 + 1;
		effect.frames[2].width = 49;
		effect.frames[2].height = 46;
		effect.frames[3].x = target.x + width / 2 - 24;
		effect.frames[3].y = target.y + height - 53;
		effect.frames[3].srcX = 0;
		effect.frames[3].srcY = 151;
		effect.frames[3].width = 49;
		effect.frames[3].height = 53;
		effect.frames[4] = effect.frames[3];
		effect.frames[5] = effect.frames[2];
		effect.frames[6] = effect.frames[1];
		effect.frames[7] = effect.frames[0];

		this.effectQueue.addElement(effect);

		Effect textEffect = buildTextEffect(target, hpDelta, mpDelta, message, (byte) 0);
		if (textEffect != null)
			this.effectQueue.addElement(textEffect);
	}

	/**
	 * Fire from the attacker, then four 66 px wide cells of mfire.png played twice in order,
	 * ending 8 px below the image and drawn under the units, then yellow text.
	 */
	private void queueMfireEffect(Unit attacker, Unit target, short hpDelta, short mpDelta,
			String message) {
		this.effectQueue.addElement(this.buildFireEffect(attacker, target));

		if (mfireImage == null)
			mfireImage = UiRenderer.loadImage("/mfire.png");
		Effect effect = new Effect();
		effect.unit = target;
		effect.image = mfireImage;
		effect.frames = new Frame[8];
		for (int i = 0; i < effect.frames.length; i++)
			effect.frames[i] = new Frame();

		int width = target.image.getWidth();
		int height = target.image.getHeight();
		effect.frames[0].x = target.x + width / 2 - 33;
		effect.frames[0].y = target.y + height - 40 + 8;
		// 偏移
		effect.frames[0].srcX = 0;
		effect.frames[0].srcY = 0;
		effect.frames[0].width = 66;
		effect.frames[0].height = 40;
		effect.frames[1].x = target.x + width / 2 - 33;
		effect.frames[1].y = target.y + height - 43 + 8;
		effect.frames[1].srcX = 0;
		effect.frames[1].srcY = 40;
		effect.frames[1].width = 66;
		effect.frames[1].height = 43;
		effect.frames[2].x = target.x + width / 2 - 33;
		effect.frames[2].y = target.y + height - 42 + 8;
		effect.frames[2].srcX = 0;
		effect.frames[2].srcY = 40 * 2 + 3;
		effect.frames[2].width = 66;
		effect.frames[2].height = 42;
		effect.frames[3].x = target.x + width / 2 - 33;
		effect.frames[3].y = target.y + height - 42 + 8;
		effect.frames[3].srcX = 0;
		effect.frames[3].srcY = 125;
		effect.frames[3].width = 66;
		effect.frames[3].height = 42;
		effect.frames[4] = effect.frames[0];
		effect.frames[5] = effect.frames[1];
		effect.frames[6] = effect.frames[2];
		effect.frames[7] = effect.frames[3];
		effect.layer = 1;

		this.effectQueue.addElement(effect);

		Effect textEffect = buildTextEffect(target, hpDelta, mpDelta, message, (byte) 0);
		if (textEffect != null)
			this.effectQueue.addElement(textEffect);
	}

	/**
	 * Fire from the attacker, then four cells of flash.png hanging from 19 px above the target's
	 * top, played forward and back, then yellow text.
	 */
	private void queueFlashEffect(Unit attacker, Unit target, short hpDelta, short mpDelta,
			String message) {
		this.effectQueue.addElement(this.buildFireEffect(attacker, target));

		if (flashImage == null)
			flashImage = UiRenderer.loadImage("/flash.png");
		Effect effect = new Effect();
		effect.unit = target;
		effect.image = flashImage;
		effect.frames = new Frame[7];
		for (int i = 0; i < effect.frames.length; i++)
			effect.frames[i] = new Frame();

		int width = target.image.getWidth();
		effect.frames[0].x = target.x + width / 2 - 20;
		effect.frames[0].y = target.y - 19;
		// 偏移
		effect.frames[0].srcX = 0;
		effect.frames[0].srcY = 0;
		effect.frames[0].width = 40;
		effect.frames[0].height = 51;
		effect.frames[1].x = target.x + width / 2 - 20;
		effect.frames[1].y = target.y - 19;
		effect.frames[1].srcX = 0;
		effect.frames[1].srcY = 51;
		effect.frames[1].width = 40;
		effect.frames[1].height = 52;
		effect.frames[2].x = target.x + width / 2 - 20;
		effect.frames[2].y = target.y - 19;
		effect.frames[2].srcX = 0;
		effect.frames[2].srcY = 52 * 2 - 1;
		effect.frames[2].width = 40;
		effect.frames[2].height = 53;
		effect.frames[3].x = target.x + width / 2 - 20;
		effect.frames[3].y = target.y - 19;
		effect.frames[3].srcX = 0;
		effect.frames[3].srcY = 156;
		effect.frames[3].width = 40;
		effect.frames[3].height = 52;
		effect.frames[4] = effect.frames[2];
		effect.frames[5] = effect.frames[1];
		effect.frames[6] = effect.frames[0];

		this.effectQueue.addElement(effect);

		Effect textEffect = buildTextEffect(target, hpDelta, mpDelta, message, (byte) 0);
		if (textEffect != null)
			this.effectQueue.addElement(textEffect);
	}

	/**
	 * Reads one round of results. The payload is a status byte that becomes battleState, an entry
	 * count, and per entry: actor id, target id, behave byte, HP change, new HP, MP change, new
	 * MP, a counted list of state bytes and a UTF description. A status outside 0..2 shows an
	 * error alert and returns before busy or battleState change. Each entry's animations are
	 * queued by behave and followed by a type 4 update carrying the new HP and MP.
	 */
	private void readBattleResult(DataInputStream inStream) {
		try {
			byte status = inStream.readByte();

			if (status < 0 || status > 2) {
				// Error
				Alert alert = new Alert("发言", null, null, AlertType.ERROR);
				alert.setString("战斗状态错误:" + status);
				alert.setTimeout(Alert.FOREVER);
				LMIDlet.showScreen(alert);
				return;
			}

			byte count = inStream.readByte();
			for (int i = 0; i < count; i++) {
				int actorId = inStream.readInt();
				int targetId = inStream.readInt();
				Unit actorUnit = findUnit(actorId);
				Unit targetUnit = findUnit(targetId);
				byte behave = inStream.readByte();
				short hpDelta = inStream.readShort();
				short hp = inStream.readShort();
				short mpDelta = inStream.readShort();
				short mp = inStream.readShort();
				byte[] states = new byte[inStream.readByte()];
				inStream.readFully(states);

				// Update some unit's state info.
				if (targetUnit != null) {
					// States are applied to a known target even when the actor is unknown.
					targetUnit.states = states;
				}

				String desc = inStream.readUTF();

				// By this point the entry has been read in full, so skipping it keeps the stream
				// aligned for the next entry.
				if (actorUnit == null || targetUnit == null)
					continue;

				// Add effect to the queue
				switch (behave) {
				// behave picks the animation: 0 attack, 1 heal, 2 HP glow, 3 up, 4 down, 5 poison,
				// 6 cold, 7 wind, 8 mfire, 9 flash, 10 text only, 11 MP glow, 12 sing, 13 spell,
				// 14 shield, 15 sing with cheat, 16 shield alone, 17 cheat chain. Any other value
				// queues no animation but still gets the stat update.
				case 0:
					this.queueAttackEffect(actorUnit, targetUnit, hpDelta, mpDelta, desc);
					break;
				case 1:
					this.queueHealEffect(actorUnit, targetUnit, hpDelta, mpDelta, desc);
					break;
				case 2:
					this.queuePotionEffect(actorUnit, targetUnit, hpDelta, mpDelta, desc,
							(byte) 0);
					break;
				case 3:
					this.queueUpEffect(actorUnit, targetUnit, hpDelta, mpDelta, desc);
					break;
				case 4:
					this.queueDownEffect(actorUnit, targetUnit, hpDelta, mpDelta, desc);
					break;
				case 5:
					this.queuePoisonEffect(actorUnit, targetUnit, hpDelta, mpDelta, desc);
					break;
				case 6:
					this.queueColdEffect(actorUnit, targetUnit, hpDelta, mpDelta, desc);
					break;
				case 7:
					this.queueWindEffect(actorUnit, targetUnit, hpDelta, mpDelta, desc);
					break;
				case 8:
					this.queueMfireEffect(actorUnit, targetUnit, hpDelta, mpDelta, desc);
					break;
				case 9:
					this.queueFlashEffect(actorUnit, targetUnit, hpDelta, mpDelta, desc);
					break;
				case 10:
					Effect textEffect = buildTextEffect(targetUnit, hpDelta, mpDelta, desc,
							(byte) 0);
					if (textEffect != null)
						effectQueue.addElement(textEffect);
					break;
				case 11:
					this.queuePotionEffect(actorUnit, targetUnit, hpDelta, mpDelta, desc,
							(byte) 1);
					break;
				case 12:
					this.queueSingEffect(actorUnit, targetUnit, hpDelta, mpDelta, desc);
					break;
				case 13:
					this.queueSpellEffect(actorUnit, targetUnit, hpDelta, mpDelta, desc);
					break;
				case 14:
					this.queueShieldEffect(actorUnit, targetUnit, hpDelta, mpDelta, desc);
					break;
				case 15:
					// cheat
					Effect singEffect = buildSingEffect(actorUnit);
					Effect cheatEffect = buildCheatEffect(targetUnit);
					effectQueue.addElement(singEffect);
					effectQueue.addElement(cheatEffect);

					Effect cheatTextEffect = buildTextEffect(targetUnit, hpDelta, mpDelta, desc,
							(byte) 0);
					if (cheatTextEffect != null)
						effectQueue.addElement(cheatTextEffect);
					break;
				case 16:
					// defend
					Effect defendEffect = buildDefendEffect(targetUnit);
					effectQueue.addElement(defendEffect);

					Effect defendTextEffect = buildTextEffect(targetUnit, hpDelta, mpDelta, desc,
							(byte) 0);
					if (defendTextEffect != null)
						effectQueue.addElement(defendTextEffect);
					break;
				case 17:
					this.queueCheatEffect(actorUnit, targetUnit, hpDelta, mpDelta, desc);
					break;
				}
				// 动画结束后更新 HP/MP
				this.queueStatUpdate(targetUnit, hp, mp);
			}
			// Set only after every entry is queued. With status 0, setDelay opens command input
			// once the queue drains, and resetting elapsedMs delays the next poll by another 3 s.
			this.busy = false;
			this.battleState = status;
			this.elapsedMs = 0;
		} catch (Exception e) {
			e.printStackTrace();
			// A result that can't be read ends the wait all the same, so the 3 s poll asks again.
			this.busy = false;
		}
	}

	/**
	 * A one-frame type 4 effect. Its single frame slot stays null, because updateEffect and
	 * drawEffectFrame read nothing from the frame for type 4. It takes two ticks, one to load and
	 * one to write hp and mp, and its end runs the fall check in updateEffect.
	 */
	public void queueStatUpdate(Unit unit, short hp, short mp) {
		Effect fx = new Effect();
		fx.unit = unit;
		fx.type = 4;
		fx.hp = hp;
		fx.mp = mp;
		fx.frames = new Frame[1];
		this.effectQueue.addElement(fx);
	}
}
