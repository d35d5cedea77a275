/*
 * Drives the pre-game screens as a state machine held in the inherited flags field: logo, main
 * menu, help, server list, character menu, character lists, delete confirmation and activation or
 * update prompts. setState resets the cursor fields (timer row, frame scroll offset, speed item
 * count) and builds labels for the new state, while handleKey and paint switch on that same state.
 * Each request resets the shared outBuffer, writes its fields through outData, enqueues the bytes
 * under a message-type byte and sets the engine waiting. The reply returns through loadData under
 * the same type, fills serverList or characterList, moves to the next state and clears waiting.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenuScreen extends Sprite {
	/**
	 * Shared by every send method, which resets it before writing and again after enqueuing, so no
	 * request carries bytes from an earlier one.
	 */
	public ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();

	public DataOutputStream outData;

	private Image background;

	/**
	 * Shown as the state 4 menu; their order matches the timer values handleOptionsMenu switches
	 * on.
	 */
	private String[] characterActionLabels;

	/**
	 * Column headings for the character lists, filled in by setState.
	 */
	private String[] characterInfoLabels;

	private long elapsedMillis;

	private NameValuePair[] serverList;

	private PlayerProfile[] characterList;

	/**
	 * Job name for each entry of labels in states 5 and 7, at the same index.
	 */
	private String[] characterJobs;

	/**
	 * Character picked in the delete list, kept for the state 6 confirmation and for the delete
	 * request.
	 */
	private PlayerProfile selectedCharacter;

	public GameMenuScreen(GameEngine gameController, NetworkThread networkThread, Image image, Image bufferImage,
			Graphics imageGraphics, Graphics bufferGraphics) {
		super(gameController, networkThread, image, bufferImage, imageGraphics, bufferGraphics);

		this.characterActionLabels = new String[] { "角色选择", "角色创建", "角色删除" };
		this.characterInfoLabels = new String[2];
		this.elapsedMillis = 0L;

		this.outData = new DataOutputStream(this.outBuffer);
		this.background = UiRenderer.loadImage("/main.png");

		// Starts on the logo; setDelay moves on to the main menu.
		setState((short) 1);
	}

	/**
	 * Drops the buffers, image and lists so they can be garbage collected.
	 */
	public void reset() {
		this.outBuffer = null;
		this.outData = null;
		this.background = null;
		this.serverList = null;
		this.characterList = null;
	}

	public void setFrame(int frame) {
	}

	public void handleKey(int keyCode) {
		switch (keyCode) {
		case 1:
			switch (this.flags) {
			case 21:
				// the help text only scrolls line by line
				if (this.timer > 0) {
					this.timer += -1;
				}
				break;
			default:
				if (this.timer > 0) {
					this.timer += -1;
				} else if (this.frame > 0) {
					this.frame += -1;
				} else if (this.speed < 13) {
					// At the top row the cursor wraps to the last item, so three items go from row
					// 0 to row 2; lists of 13 or more do not wrap.
					this.timer = Math.max(this.speed - 1, 0);
				}
			}
			break;
		case 6:
			switch (this.flags) {
			case 21:
				// Scrolling stops once timer reaches speed - 16, so 20 wrapped lines allow offsets
				// 0 to 4, and 16 or fewer lines do not scroll.
				if (this.timer < this.speed - 16) {
					this.timer += 1;
				}
				break;
			default:
				// the cursor moves down to row 12, after that the list scrolls
				if (this.timer + this.frame < this.speed - 1) {
					if (this.timer == 12) {
						this.frame += 1;
					} else {
						this.timer += 1;
					}
				} else if (this.speed < 13) {
					this.timer = 0;
				}
			}
			break;
		case 8:
			switch (this.flags) {
			case 1:
				setState((short) 2);
				break;
			case 2:
				handleMainMenu();
				break;
			case 3:
				sendServerSelect();
				break;
			case 4:
				handleOptionsMenu();
				break;
			case 5:
				this.selectedCharacter = this.characterList[this.timer];
				setState((short) 6);
				break;
			case 6:
				sendDeleteCharacter();
				break;
			case 7:
				sendCharacterChoice(this.characterList[this.timer].id);
				break;
			case 21:
				setState((short) 2);
				break;
			case 22:
				UiRenderer.openUrl("http://203.0.113.2/gow/fee.jsp");

				LMIDlet.exitApp();
				break;
			case 23:
				// labels[0] holds the text read from the update reply in loadData.
				UiRenderer.openUrl(this.labels[0]);

				LMIDlet.exitApp();
			}
			break;
		case 12:
			switch (this.flags) {
			case 1:
				setState((short) 2);
				break;
			case 2:
				LMIDlet.exitApp();
				break;
			case 3:
				sendExit();
				break;
			case 4:
				// Going back from the character menu logs in again, and the reply brings back the
				// server list through readServerList.
				sendLoginInfo();
				break;
			case 5:
			case 7:
				setState((short) 4);
				break;
			case 6:
				this.selectedCharacter = null;

				setState((short) 5);
				break;
			case 21:
				setState((short) 2);
				break;
			case 22:
				LMIDlet.exitApp();
				break;
			case 23:
				LMIDlet.exitApp();
			}
			break;
		}
	}

	public void paint(Graphics g) {
		switch (this.flags) {
		case 2:
			g.setColor(0);
			g.fillRect(0, 0, this.width, this.height);

			g.drawImage(this.background, (this.width - this.background.getWidth()) / 2,
					(this.height - this.background.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

			// The button's x follows the row: timer 0 to 5 gives 165, 175, 185, 175, 165, 155,
			// while y steps 21 per row, so row 3 sits at (175, 203).
			int buttonX = 165 + this.timer * 10;

			if (this.timer > 2) {
				buttonX = 165 + (4 - this.timer) * 10;
			}

			UiRenderer.drawImageRegion(g, UiRenderer.sheet, buttonX, 140 + this.timer * 21, UiRenderer.okButtonRect[2],
					UiRenderer.okButtonRect[3], UiRenderer.okButtonRect[0], UiRenderer.okButtonRect[1]);

			// The clip limits the version text to a 240×20 strip at the bottom of the screen.
			g.setClip(5, 300, 240, 20);

			g.setColor(15925116);

			String versionText = "V" + GameConfig.version + "(" + GameConfig.serverId + ")";

			if (versionText != null) {
				g.drawString(versionText, 5, 300, Graphics.TOP | Graphics.LEFT);
			}
			break;
		case 1:
			g.setColor(0);
			g.fillRect(0, 0, this.width, this.height);

			Image logo = UiRenderer.loadImage("/logo.png");

			g.drawImage(logo, (this.width - logo.getWidth()) / 2, (this.height - logo.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			break;
		case 3:
			UiRenderer.drawSelectableList(g, this.labels, this.posX, this.posY, this.timer);
			break;
		case 4:
			UiRenderer.drawMenu(g, this.labels, this.frame, this.timer);
			break;
		case 5:
		case 7:
			UiRenderer.drawPagedSelect(g, this.labels, this.characterJobs, this.characterInfoLabels, this.posX, this.posY,
					this.timer, 0);
			break;
		case 6:
			UiRenderer.drawMessage(g, "真的要删除" + this.selectedCharacter.name + "吗？");
			break;
		case 21:
			UiRenderer.drawTiled(g, UiRenderer.sheet, 0, 0, 240, 320, UiRenderer.panelRect[0], UiRenderer.panelRect[1],
					UiRenderer.panelRect[2], UiRenderer.panelRect[3]);

			g.setColor(16777215);

			UiRenderer.drawPagedList(g, this.labels, this.timer);
			break;
		case 22:
			UiRenderer.drawTiled(g, UiRenderer.sheet, 0, 0, 240, 320, UiRenderer.panelRect[0], UiRenderer.panelRect[1],
					UiRenderer.panelRect[2], UiRenderer.panelRect[3]);

			g.setColor(16777215);

			UiRenderer.drawMessage(g, "必须激活帐户才能继续游戏,确定激活吗?");
			break;
		case 23:
			UiRenderer.drawTiled(g, UiRenderer.sheet, 0, 0, 240, 320, UiRenderer.panelRect[0], UiRenderer.panelRect[1],
					UiRenderer.panelRect[2], UiRenderer.panelRect[3]);

			g.setColor(16777215);
			UiRenderer.drawMessage(g, "必须下载新版本才能继续游戏,下载吗?");
		}

		// Runs after each state's drawing, so the title is drawn on top, centred on a 240-pixel
		// width.
		paintTitle(g);
	}

	private void paintTitle(Graphics g) {
		String title = "";

		switch (this.flags) {
		case 3:
			title = "服务器列表";

			g.drawString(title, (240 - g.getFont().stringWidth(title)) / 2, 3, Graphics.TOP | Graphics.LEFT);
			break;
		case 4:
			title = "角色管理";

			g.drawString(title, (240 - g.getFont().stringWidth(title)) / 2, 3, Graphics.TOP | Graphics.LEFT);
			break;
		case 5:
			title = "删除角色";

			g.drawString(title, (240 - g.getFont().stringWidth(title)) / 2, 3, Graphics.TOP | Graphics.LEFT);
			break;
		case 7:
			title = "选择角色";

			g.drawString(title, (240 - g.getFont().stringWidth(title)) / 2, 3, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void setState(short state) {
		this.flags = state;
		// Cursor, scroll offset and item count all restart at zero, so every state opens on its
		// first row.
		this.timer = 0;
		this.frame = 0;
		this.speed = 0;

		switch (this.flags) {
		case 2:
			this.speed = 6;

			game.flagged = false;
			break;
		case 3:
			// Needs serverList, which readServerList fills before switching here.
			this.labels = new String[this.serverList.length];

			for (int i = 0; i < this.serverList.length; ++i) {
				this.labels[i] = this.serverList[i].name;
			}

			// speed is the item count that bounds cursor movement and wrapping in handleKey.
			this.speed = this.labels.length;
			break;
		case 4:
			this.labels = this.characterActionLabels;
			this.speed = this.labels.length;
			break;
		case 5:
		case 7:
			this.characterInfoLabels[0] = "角色[等级]";

			this.characterInfoLabels[1] = "职业";
			// Needs characterList from readCharacterList; each row reads name[level], and jobNames
			// is indexed by the job byte.
			this.labels = new String[this.characterList.length];

			this.characterJobs = new String[this.labels.length];

			for (int i = 0; i < this.characterList.length; ++i) {
				this.labels[i] = this.characterList[i].name + "[" + this.characterList[i].level + "]";

				this.characterJobs[i] = GameEngine.jobNames[this.characterList[i].job];
			}

			this.speed = this.labels.length;
			break;
		case 21:
			// Wraps the help text to the screen width less 6 pixels; speed becomes the wrapped
			// line count that limits scrolling.
			this.labels = UiRenderer.wrapText(
					"1．帐号申请//访问wap.portal.example/gow注册成为《海神世界》会员，体验《海神世界》带来的更多精彩。//2．网络设置//cmwap接入,登录时如常时间无法正常进入游戏,请尝试选择或取消代理服务器//设置网络接入询问：进入程序管理－《海神世界》－选项－设置－网络接入（改为）“第一次询问”//3．游戏中代币有何用处？//使用代币可以换取游戏中的金币，也可以用来购买许多新奇的道具！//4.如何获得代币？//发011到555012345，50钻/5元 //发012到555012345，101钻/10元//发020到555012345，152钻/15元//发013到555012345，204钻/20元//5．新手上路//请浏览官方网站中新手上路内容了解游戏；或登录游戏后，在游戏中查看对新手有用的资料。//",
					this.width - 6);

			this.speed = this.labels.length;
		}

		requestRepaint();
	}

	public void setDelay(long delay) {
		switch (this.flags) {
		case 1:
			this.elapsedMillis += delay;

			// the logo stays for one second
			if (this.elapsedMillis > 1000L) {
				// Resetting lets a later return to the logo wait the full second again; with 100
				// ms delays the switch comes on the eleventh call, when the sum first exceeds
				// 1000.
				this.elapsedMillis = 0L;

				setState((short) 2);
			}
			break;
		}
	}

	public boolean loadData(byte msgType, DataInputStream in) {
		try {
			// Every reply begins with a status byte; on zero, the rest of the stream is read by
			// the method for that message type.
			byte errorStatus = in.readByte();

			// a non-zero status carries an error text; a login reply may instead ask for activation or an update
			if (errorStatus != 0) {
				if (msgType == 2) {
					if (errorStatus == 2) {
						// Status 2 on a login reply switches to the activation prompt in place of
						// an error text.
						setState((short) 22);

						game.setWaiting(false);

						return true;
					}
					if (errorStatus == 3) {
						// Status 3 carries the text that the confirm key in state 23 passes to
						// openUrl.
						this.labels = new String[1];

						this.labels[0] = in.readUTF();

						setState((short) 23);

						game.setWaiting(false);

						return true;
					}
				}

				String errorMsg = in.readUTF();

				// Any other error is queued on game.messages, and the screen stays in its current
				// state.
				this.game.messages.addElement(errorMsg);

				game.setWaiting(false);

				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			game.setWaiting(false);
			return true;
		}

		// Types without a case, such as the registration reply of type 1, are accepted and read no
		// further.
		switch (msgType) {
		case 2:
			readServerList(in);
			break;
		case 3:
			readServerChoice(in);
			break;
		case 6:
			readCharacterList(in);
			break;
		case 7:
			readLoginResult(in);
			break;
		case 8:
			readCreateResult(in);
			break;
		case 9:
			readDeleteResult(in);
		}
		return true;
	}

	private void handleMainMenu() {
		// timer is the main menu row, 0 to 5, matching the speed of 6 set in setState.
		switch (timer) {
		case 0:
			LMIDlet.showScreen(LoginForm2.getInstance(game));
			break;
		case 1:
			LMIDlet.showScreen(LoginForm.getInstance(game));
			break;
		case 2:
			UiRenderer.openUrl("http://203.0.113.2/gow/fee.jsp");

			LMIDlet.exitApp();
			break;
		case 3:
			UiRenderer.openUrl("http://wap.portal.example/gow/");

			LMIDlet.exitApp();
			break;
		case 4:
			setState((short) 21);

			break;
		case 5:
			LMIDlet.exitApp();
		}
	}

	private void handleOptionsMenu() {
		// Rows 0 and 2 send the same request; timer is left unchanged so readCharacterList can
		// tell from it whether to open the selection list or the delete list.
		switch (timer) {
		case 0:
			requestCharacters();
			break;
		case 1:
			LMIDlet.showScreen(CreateRoleForm.getInstance(game));

			break;
		case 2:
			requestCharacters();
		}

	}

	public void resetMenu() {
		// Row 0 makes the reply open the selection list.
		timer = 0;
		requestCharacters();
	}

	public void sendLoginInfo() {
		try {
			outBuffer.reset();

			// Login goes to the login address; its reply, type 2, carries the server list.
			network.setServerUrl(GameConfig.loginUrl);

			// Field order is the layout the server reads: name, password, version, platform.
			outData.writeUTF(game.userName);
			outData.writeUTF(game.password);

			outData.writeUTF(GameConfig.version);
			outData.writeUTF(System.getProperty("microedition.platform"));

			network.enqueue((byte) 2, outBuffer.toByteArray());

			game.setWaiting(true);

			outBuffer.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same layout as sendLoginInfo, but with the phone inserted after the password and the server
	 * id after the version, sent as type 1.
	 */
	public void sendRegistration(String phone) {
		try {
			outBuffer.reset();

			network.setServerUrl(GameConfig.loginUrl);

			outData.writeUTF(game.userName);
			outData.writeUTF(game.password);

			outData.writeUTF(phone);

			outData.writeUTF(GameConfig.version);

			outData.writeUTF(GameConfig.serverId);
			outData.writeUTF(System.getProperty("microedition.platform"));

			network.enqueue((byte) 1, outBuffer.toByteArray());

			game.setWaiting(true);

			outBuffer.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readServerList(DataInputStream in) {
		try {
			// Stores the key string on the engine, then reads a signed count byte and that many
			// name and url pairs, so a list holds at most 127 servers.
			game.secretKey = in.readUTF();

			byte count = in.readByte();

			this.serverList = new NameValuePair[count];

			for (byte i = 0; i < count; i = (byte) (i + 1)) {
				this.serverList[i] = new NameValuePair();

				this.serverList[i].name = in.readUTF();
				this.serverList[i].url = in.readUTF();
			}

			setState((short) 3);
			game.flagged = true;
			game.setWaiting(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendServerSelect() {
		try {
			outBuffer.reset();

			// The selected row index goes out as a single byte.
			outData.writeByte(timer);

			network.enqueue((byte) 3, outBuffer.toByteArray());

			game.setWaiting(true);

			outBuffer.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readServerChoice(DataInputStream in) {
		try {
			byte serverIndex = in.readByte();

			// The server echoes an index; only one inside serverList switches the connection to
			// that server's url and opens the character menu, otherwise the server list stays
			// shown.
			if ((serverIndex >= 0) && (serverIndex < serverList.length)) {
				network.setServerUrl(serverList[serverIndex].url);

				setState((short) 4);
			}

			game.setWaiting(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void requestCharacters() {
		try {
			outBuffer.reset();

			outData.writeByte(13);

			network.enqueue((byte) 6, outBuffer.toByteArray());

			game.setWaiting(true);

			outBuffer.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readCharacterList(DataInputStream in) {
		try {
			byte count = in.readByte();

			// A count of zero or less shows a message and returns to the character menu.
			if (count <= 0) {
				this.game.messages.addElement("你当前没有创建角色");

				setState((short) 4);
			} else {
				characterList = new PlayerProfile[count];

				for (byte i = 0; i < count; i = (byte) (i + 1)) {
					characterList[i] = new PlayerProfile();

					// Each record is an int id, a UTF name, a job byte and a level byte.
					characterList[i].id = in.readInt();
					characterList[i].name = in.readUTF();
					characterList[i].job = in.readByte();
					characterList[i].level = in.readByte();
				}

				// the chosen option decides whether the list is for selecting or deleting
				if (timer == 0) {
					setState((short) 7);
				} else if (timer == 2) {
					setState((short) 5);
				}

			}

			game.setWaiting(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendDeleteCharacter() {
		try {
			outBuffer.reset();

			outData.writeInt(selectedCharacter.id);

			network.enqueue((byte) 9, outBuffer.toByteArray());

			game.setWaiting(true);

			outBuffer.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readDeleteResult(DataInputStream in) {
		try {
			int characterId = in.readInt();

			// With one character or none before the deletion, the list is emptied and the
			// character menu returns.
			if (characterList.length <= 1) {
				characterList = null;

				setState((short) 4);
			} else {
				// Copies every entry whose id differs from the reply into an array one shorter, so
				// ids 5, 8, 9 with reply 8 become 5, 9; exactly one entry must match for the copy
				// to fit.
				PlayerProfile[] updatedList = new PlayerProfile[characterList.length - 1];

				int idx = 0;

				for (int i = 0; i < characterList.length; ++i) {
					if (characterList[i].id != characterId) {
						updatedList[(idx++)] = characterList[i];
					} else {
						characterList[i] = null;
					}

				}

				characterList = null;
				characterList = updatedList;

				setState((short) 5);
			}

			game.setWaiting(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendCreateCharacter(String characterName, byte gender, byte job) {
		try {
			outBuffer.reset();

			// Payload order is gender, job, then name; the reply is handled by readCreateResult.
			outData.writeByte(gender);
			outData.writeByte(job);
			outData.writeUTF(characterName);

			network.enqueue((byte) 8, outBuffer.toByteArray());

			game.setWaiting(true);

			outBuffer.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readCreateResult(DataInputStream in) {
		try {
			int characterId = in.readInt();

			// A new character is entered at once, using the id the server returned.
			sendCharacterChoice(characterId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendCharacterChoice(int characterId) {
		try {
			outBuffer.reset();

			outData.writeInt(characterId);

			// The engine world is reset before the request is sent.
			game.resetWorld(characterId);

			// After the id come a count byte and each Short key of the city image index, in
			// Hashtable enumeration order.
			Hashtable cityImageIndex = UiRenderer.loadCityImageIndex();

			int value = cityImageIndex.size();

			this.outData.writeByte(value);

			Enumeration cityIds = cityImageIndex.keys();

			while (cityIds.hasMoreElements()) {
				value = ((Short) cityIds.nextElement()).shortValue();

				this.outData.writeShort(value);
			}

			network.enqueue((byte) 7, outBuffer.toByteArray());

			game.setWaiting(true);

			outBuffer.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void readLoginResult(DataInputStream in) {
		try {
			byte status = in.readByte();

			// The status byte is handed to the engine; this screen changes no state itself.
			game.onLoginResult(status);

			game.setWaiting(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendExit() {
		try {
			outBuffer.reset();

			// Sends an empty type 5 message and returns to the main menu without waiting for a
			// reply.
			network.enqueue((byte) 5, outBuffer.toByteArray());

			setState((short) 2);

			outBuffer.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
