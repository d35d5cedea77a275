/*
 * Runs the game's menu screens as a state machine keyed by the screen id in flags. setScreen
 * builds labels, message and the row count in speed for an id and resets the cursor; handleKey
 * moves the cursor (timer, frame) or the page (posX of posY pages), and on select or back calls
 * setScreen, a handle* method or a send method. Send methods write into the shared buffer, enqueue
 * it under a message type and set the game waiting. The matching on* method reads the reply into
 * fields such as forums or figureLayers, clears waiting and often changes screen, and paint draws
 * the current id from those fields.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Sprite
{

	/**
	 * Scratch buffer shared by every send method below; each one resets it before writing, so
	 * bytes left by an earlier failed write are never sent with the next request.
	 */
	public ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	public DataOutputStream dataStream = new DataOutputStream(buffer);
	/**
	 * The row order of these label arrays is the index the handle* methods switch on, so
	 * reordering an array means changing the matching switch as well.
	 */
	private static String[] mainMenu = new String[] { "玩家资料", "随身背包", "技能列表", "宠物指令", "队伍指令", "钻石商城", "钻石兑换", "退出游戏" };
	private static String[] playerInfoMenu = new String[] { "个人属性", "玩家装备", "舰船属性", "当前任务", "玩家形象", "配属性点" };
	private static String[] itemCategories = new String[] { "武器装备", "辅助道具", "合成材料", "任务道具", "其它" };
	private static String[] equipActions = new String[] { "装备", "卸下", "查看", "使用", "分解", "丢弃", "邮寄" };
	private static String[] petActions = new String[] { "召唤宠物", "解散宠物", "宠物取名" };
	private static String[] teamActions = new String[] { "组队邀请", "队伍列表", "退出队伍" };
	private static String[] shopCategories = new String[] { "卷轴", "装备", "宠物", "服装", "服务", "副本" };
	private static String[] shopActions = new String[] { "购买", "查看" };
	private static String[] nicknameActions = new String[] { "修改昵称", "钻石换金币" };
	/**
	 * Rows 0 to 2 set renewAmount to 20, 10 and 5 in handleRechargeMenu.
	 */
	private static String[] rechargeOptions = new String[] { "直充20元", "直充10元", "直充5元", "直充说明", "短信充值", "神州行卡充值" };
	private static String[] creditCardOptions = new String[] { "50元面值冲值卡", "100元面值冲值卡" };
	/**
	 * setScreen(2) may drop or replace the first row depending on the scene, and handleSocialMenu
	 * shifts the cursor index by the same rule.
	 */
	private static String[] socialMenu = new String[] { "搜索", "玩家列表", "好友列表", "黑名单", "聊天频道", "常用设置", "游戏帮助", "官方论坛" };
	private static String[] cityActions = new String[] { "进城", "城市信息", "攻城" };
	private static String[] returnCityMenu = new String[] { "返回城市" };
	/**
	 * Row 0 is left out in some scenes; setScreen(221) and handlePlayerAction must agree on when.
	 */
	private static String[] playerActions = new String[] { "攻击", "组队", "私聊", "查看信息", "查看形象", "加为好友", "加黑名单" };
	private static String[] friendActions = new String[] { "查看", "加好友" };
	private static String[] friendEntryActions = new String[] { "组队", "私聊", "删除" };
	private static String[] blacklistActions = new String[] { "查看", "加入黑名单" };
	private static String[] deleteActions = new String[] { "删除" };
	private static String[] chatActions = new String[] { "聊天", "切换聊天屏" };
	private static String[] channelToggles = new String[] { "频道开关" };
	/**
	 * One name per entry of toggleFlags, in bit order.
	 */
	private static String[] channelNames = new String[] { "公共频道", "区域频道", "帮会频道" };
	private static String[] forumActions = new String[] { "发表新帖", "查看内容", "回复本贴", "最早回复", "最新回复" };
	/**
	 * Titles of the two columns drawn by the paged select screens 121, 141 and 161; columnValues
	 * holds the second column, one entry per row.
	 */
	private String[] columnHeaders = new String[2];
	private String[] columnValues;
	/**
	 * Static, so the switch states outlive this screen object; bit b of the mask sent by
	 * sendChannelSwitches is entry b.
	 */
	private static byte[] toggleFlags = new byte[3];
	/**
	 * Filtered part of game.inventory shown by the item and pet lists, rebuilt by filterItems or
	 * filterPets.
	 */
	private Vector itemList = new Vector();
	/**
	 * Digits of the exchange amount edited on screen 171, one per element; timer is the digit
	 * under the cursor.
	 */
	private byte[] exchangeDigits;
	/**
	 * Upper bound for the exchange amount, fixed when screen 171 opens.
	 */
	private int maxDiamonds;
	private int startAmount;
	/**
	 * Current page of the friend list (231) or blacklist (241), as passed to openContactList.
	 */
	private PlayerProfile[] contacts;
	/**
	 * Player the entry actions act on; taken from mapUnits or contacts, or set to game itself for
	 * the own figure.
	 */
	private PlayerProfile selectedEntry;
	private ItemRecord[] shopItems;
	private ItemRecord selectedItem;
	/**
	 * Category row last passed to filterItems, kept so refreshList can rebuild the same list.
	 */
	public byte itemCategory = 0;
	/**
	 * Single piece received by showPlayerDialog; null when the reply carried no usable frame.
	 */
	private SpriteFrame previewFrame;
	/**
	 * One flag per entry of equipActions, 1 when that action is offered for selectedItem.
	 */
	private byte[] offeredActions = new byte[7];
	/**
	 * Shop category of the open page, sent again when keys 2 and 5 change page.
	 */
	private byte shopCategory;
	/**
	 * Layers of a figure, each an image with an offset from the figure origin.
	 */
	private SpriteFrame[] figureLayers;
	/**
	 * First page of the nearby player list held in game.mapUnits; endPage is one past the last
	 * page held.
	 */
	private int firstPage;
	private int endPage;
	/**
	 * Total pages of the nearby list, from setPaging.
	 */
	private int pageCount;
	/**
	 * Entries reported in the last setPaging; 0 keeps the nearby list closed and sends screen 22
	 * back to the social menu.
	 */
	private int receivedCount;
	/**
	 * Points not yet assigned on screen 117.
	 */
	private int remainingPoints = 0;
	/**
	 * Draft attribute values edited on screen 117 before they are sent.
	 */
	private short[] pendingStats;
	/**
	 * Recharge amount picked in handleRechargeMenu; 0 until a row is chosen.
	 */
	private byte renewAmount = 0;
	/**
	 * Text for the single-message screens and for the exchange prompt.
	 */
	private String message;
	/**
	 * Rows of the open forum list; the same array holds boards, threads or replies, whichever
	 * reply filled it last.
	 */
	private ForumBoard[] forums;
	/**
	 * Board or thread picked last; its boardId and threadId go into the forum requests.
	 */
	private ForumBoard currentForum;
	/**
	 * Id whose content sendPostRequest asks for: the thread picked on screen 31 or the reply
	 * picked on screen 34.
	 */
	private int currentThreadId;
	/**
	 * Delta gathered since the last scroll step of a long forum row.
	 */
	private long idleTime = 0L;
	/**
	 * Scroll offset of the selected forum row, raised by setDelay and wrapped back to 0 in paint.
	 */
	private long tickCount = 0L;
	/**
	 * Page of the thread or reply list to return to after reading a post.
	 */
	private int savedPageIndex;
	/**
	 * Order code of the last reply list request, 1 or 2 from the thread menu; paging repeats it.
	 */
	private byte replyOrder;
	/**
	 * Page count of the last thread or reply list, put back into posY when leaving a post.
	 */
	private int maxPage;

	public GameScreen(GameEngine engine, NetworkThread network, Image image, Image bufferImage, Graphics imageGraphics, Graphics bufferGraphics)
	{
		super(engine, network, image, bufferImage, imageGraphics, bufferGraphics);
	}

	/**
	 * Clears the figure, the nearby paging window and the message; with receivedCount 0 the nearby
	 * list stays closed until setPaging runs again.
	 */
	public void resetState()
	{
		previewFrame = null;
		figureLayers = null;
		firstPage = 0;
		endPage = 0;
		receivedCount = 0;
		message = "";
	}

	public void reset()
	{
		previewFrame = null;
		itemList = null;
	}

	/**
	 * Only the forum list screens 3, 31 and 34 use the ticks; on any other screen delta is
	 * ignored.
	 */
	public void setDelay(long delta)
	{
		switch (flags)
		{
		case 3:
		case 31:
		case 34:
			// Advances the scroll offset of long list entries
			idleTime += delta;
			if (idleTime > 200L)
			{
				// Resetting to 0 instead of subtracting 200 drops the excess, so a step needs more
				// than 200 units of delta however often this runs: deltas of 150 step on every
				// second call.
				idleTime = 0L;
				tickCount += 1L;
				requestRepaint();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Reads nothing from the stream and reports success for every type.
	 */
	public boolean loadData(byte type, DataInputStream in)
	{
		return true;
	}

	/**
	 * Key 1 and key 6 move the row cursor, keys 2 and 5 change page or value, key 8 selects and
	 * key 12 goes back; each is then dispatched on the screen id in flags.
	 */
	public void handleKey(int key)
	{
		switch (key)
		{
		case 1:
		// On ordinary lists timer is the highlighted row among at most 13 shown and frame the
		// number of rows scrolled past.
		switch (flags)
		{
		case 171:
			// Each decimal digit of the exchange amount is edited separately
			if (exchangeDigits[timer] < 9)
			{
				exchangeDigits[timer] = (byte)(exchangeDigits[timer] + 1);
				// An increase past maxDiamonds is undone: with maxDiamonds 120 and the amount 115,
				// raising the tens digit would give 125, so the amount stays 115.
				if (UiRenderer.digitsToInt(exchangeDigits) > maxDiamonds)
				{
					exchangeDigits[timer] = (byte)(exchangeDigits[timer] - 1);
				}
			}
			else
			{
				// Wrapping 9 to 0 can only lower the amount, so no bound check is needed here.
				exchangeDigits[timer] = 0;
			}
			int count = UiRenderer.digitsToInt(exchangeDigits);
			message = "请输入您要兑换的钻石数量," + count + "个钻石可以兑换" + count * 1000 + "个金币";
			return;
		// On text pages timer is the first line shown rather than a selection, so the key only
		// scrolls back and never wraps.
		case 13:
		case 27:
		case 111:
		case 112:
		case 113:
		case 114:
		case 123:
		case 152:
		case 222:
			if (timer > 0)
			{
				timer -= 1;
			}
			return;
		default:
			// Moves up inside the window, then scrolls the window up; at the very top a list of
			// fewer than 13 rows wraps to its last row, so 5 rows go from row 0 to row 4.
			if (timer > 0)
			{
				timer -= 1;
			}
			else if (frame > 0)
			{
				frame -= 1;
			}
			else if (speed < 13)
			{
				timer = Math.max(speed - 1, 0);
			}
			break;
		}
		break;
		case 2:
		switch (flags)
		{
		// Forum board list: posX is the page and posY the page count; each page change asks the
		// server again and restarts the row scroll.
		case 3:
			if (posX > 0)
			{
				posX -= 1;
				sendBoardListRequest();
				tickCount = 0L;
			}
			break;
		// Pages before firstPage are not held in mapUnits, so moving past it asks the server for
		// the earlier batch with direction 1 instead of redrawing.
		case 22:
			if (posX > 0)
			{
				if (posX > firstPage)
				{
					posX -= 1;
					setScreen((short)22);
				}
				else
				{
					sendNearbyPageRequest((byte)1);
				}
			}
			break;
		case 31:
			if (posX > 0)
			{
				posX -= 1;
				sendThreadListRequest();
				tickCount = 0L;
			}
			break;
		case 33:
		case 35:
			if (posX > 0)
			{
				posX -= 1;
				sendPostRequest();
			}
			break;
		case 34:
			if (posX > 0)
			{
				posX -= 1;
				sendReplyListRequest(replyOrder);
				tickCount = 0L;
			}
			break;
		case 117:
			// A value cannot drop below its current attribute, so only points added in this draft
			// can be taken back into remainingPoints.
			if (pendingStats[timer] > game.attributeValues[timer])
			{
				pendingStats[timer] = (short)(pendingStats[timer] - 1);
				remainingPoints += 1;
			}
			break;
		case 121:
			if (posX > 0)
			{
				posX -= 1;
				setScreen((short)121);
			}
			break;
		// Shop paging asks the server for the new page of the same category.
		case 161:
			if (posX > 0)
			{
				posX -= 1;
				game.sendTransfer(shopCategory, posX);
			}
			break;
		case 171:
			if (timer > 0)
			{
				timer -= 1;
			}
			else
			{
				// With the cursor already on the first digit the key sets the amount to
				// maxDiamonds instead of moving.
				exchangeDigits = UiRenderer.toDigits(maxDiamonds);
				int count = UiRenderer.digitsToInt(exchangeDigits);
				message = "请输入您要兑换的钻石数量," + count + "个钻石可以兑换" + count * 1000 + "个金币";
			}
			break;
		// Friend list paging uses list type 0; the blacklist below uses type 1.
		case 231:
			if (posX > 0)
			{
				posX -= 1;
				game.requestProfileList(posX, 0);
			}
			break;
		case 241:
			if (posX > 0)
			{
				posX -= 1;
				game.requestProfileList(posX, 1);
			}
			break;
		// Keys 2 and 5 both flip the switch under the cursor; nothing is sent until select packs
		// the mask.
		case 261:
			if (toggleFlags[timer] == 0)
			{
				toggleFlags[timer] = 1;
			}
			else
			{
				toggleFlags[timer] = 0;
			}
			break;
		default:
			break;
		}
		break;
		case 5:
		switch (flags)
		{
		// posY is the page count, so the last page is posY - 1.
		case 3:
			if (posX < posY - 1)
			{
				posX += 1;
				sendBoardListRequest();
				tickCount = 0L;
			}
			break;
		case 22:
			// Paging forward stops at pageCount; inside the held window (up to endPage - 1) it
			// only redraws, past it the next batch is requested with direction 0.
			if (posX < pageCount - 1)
			{
				if (posX < endPage - 1)
				{
					posX += 1;
					setScreen((short)22);
				}
				else
				{
					sendNearbyPageRequest((byte)0);
				}
			}
			break;
		case 31:
			if (posX < posY - 1)
			{
				posX += 1;
				sendThreadListRequest();
				tickCount = 0L;
			}
			break;
		case 33:
		case 35:
			if (posX < posY - 1)
			{
				posX += 1;
				sendPostRequest();
			}
			break;
		case 34:
			if (posX < posY - 1)
			{
				posX += 1;
				sendReplyListRequest(replyOrder);
				tickCount = 0L;
			}
			break;
		case 117:
			// A point can be added only while some remain.
			if (remainingPoints > 0)
			{
				pendingStats[timer] = (short)(pendingStats[timer] + 1);
				remainingPoints -= 1;
			}
			break;
		case 121:
			if (posX < posY - 1)
			{
				posX += 1;
				setScreen((short)121);
			}
			break;
		case 161:
			if (posX < posY - 1)
			{
				posX += 1;
				game.sendTransfer(shopCategory, posX);
			}
			break;
		case 171:
			if (timer < 8)
			{
				timer += 1;
			}
			else
			{
				// Past the last digit the amount resets to 0.
				exchangeDigits = UiRenderer.toDigits(0);
				int count = UiRenderer.digitsToInt(exchangeDigits);
				message = "请输入您要兑换的钻石数量," + count + "个钻石可以兑换" + count * 1000 + "个金币";
			}
			break;
		case 231:
			if (posX < posY - 1)
			{
				posX += 1;
				game.requestProfileList(posX, 0);
			}
			break;
		case 241:
			if (posX < posY - 1)
			{
				posX += 1;
				game.requestProfileList(posX, 1);
			}
			break;
		case 261:
			if (toggleFlags[timer] == 0)
			{
				toggleFlags[timer] = 1;
			}
			else
			{
				toggleFlags[timer] = 0;
			}
			break;
		default:
			break;
		}
		break;
		case 6:
		switch (flags)
		{
		case 13:
		case 27:
		case 111:
		case 112:
		case 113:
		case 114:
		case 152:
		case 222:
			// Text pages stop scrolling at speed - 16, so a 20-line text lets timer run from 0 to
			// 4.
			if (timer < speed - 16)
			{
				timer += 1;
			}
			return;
		case 123:
			// Item details with a preview piece allow five more scroll steps than plain text.
			if (((previewFrame == null) && (timer < speed - 16)) || ((previewFrame != null) && (timer < speed - 16 + 5)))
			{
				timer += 1;
			}
			return;
		case 171:
			if (exchangeDigits[timer] > 0)
			{
				exchangeDigits[timer] = (byte)(exchangeDigits[timer] - 1);
			}
			else
			{
				// Wrapping 0 to 9 is undone when it would pass maxDiamonds: with maxDiamonds 50
				// and amount 5, the tens digit would give 95, so it stays 0.
				byte oldDigit = exchangeDigits[timer];
				exchangeDigits[timer] = 9;
				if (UiRenderer.digitsToInt(exchangeDigits) > maxDiamonds)
				{
					exchangeDigits[timer] = oldDigit;
				}
			}
			int count = UiRenderer.digitsToInt(exchangeDigits);
			message = "请输入您要兑换的钻石数量," + count + "个钻石可以兑换" + count * 1000 + "个金币";
			return;
		default:
			// Moves down inside the window until row 12, then scrolls the window; at the last
			// entry a list of fewer than 13 rows wraps to row 0.
			if (timer + frame < speed - 1)
			{
				if (timer == 12)
				{
					frame += 1;
				}
				else
				{
					timer += 1;
				}
			}
			else if (speed < 13)
			{
				timer = 0;
			}
			break;
		}
		break;
		case 8:
		switch (flags)
		{
		case 1:
			handleMainMenu();
			break;
		case 2:
			handleSocialMenu();
			break;
		case 3:
			// Opening a board starts its thread list at page 0; onThreadsReceived then switches to
			// screen 31.
			currentForum = forums[timer];
			posX = 0;
			sendThreadListRequest();
			tickCount = 0L;
			break;
		case 11:
			handleInfoMenu();
			break;
		case 12:
			// timer is the category row; filterItems also resets posX and posY to the first page
			// of the result.
			filterItems((byte)timer);
			if (itemList.size() == 0)
			{
				game.messages.addElement("没有此类道具!");
			}
			else
			{
				posX = 0;
				setScreen((short)121);
			}
			break;
		case 13:
			setScreen((short)1);
			break;
		case 14:
			handlePetMenu();
			break;
		case 15:
			handleTeamMenu();
			break;
		case 16:
			handleShopMenu();
			break;
		case 17:
			handleDiamondMenu();
			break;
		case 18:
			handleRechargeMenu();
			break;
		case 19:
			game.switchToMenu(0);
			break;
		case 21:
			handleCityMenu();
			break;
		case 22:
			if ((game.mapUnits != null) && (game.mapUnits.length > 0))
			{
				// mapUnits holds only pages from firstPage on, 13 rows each: firstPage 2, posX
				// 3, row 4 -> element 17.
				selectedEntry = game.mapUnits[(timer + (posX - firstPage) * 13)];
				setScreen((short)221);
			}
			else
			{
				// No nearby units are held, so the social menu opens instead.
				setScreen((short)2);
			}
			break;
		case 23:
			// Row 0 requests page 0 of list type 0 and resets the page fields; row 1 opens
			// ProfileBuilderForm with mode 3.
			switch (timer)
			{
			case 0:
				posY = 0;
				posX = 0;
				game.requestProfileList(posX, 0);
				break;
			case 1:
				LMIDlet.showScreen(ProfileBuilderForm.getInstance(game, 3));
				break;
			default:
				break;
			}
			break;
		case 24:
			switch (timer)
			{
			case 0:
				posY = 0;
				posX = 0;
				game.requestProfileList(posX, 1);
				break;
			case 1:
				LMIDlet.showScreen(ProfileBuilderForm.getInstance(game, 4));
				break;
			default:
				break;
			}
			break;
		case 25:
			handleChatActions();
			break;
		case 26:
			setScreen((short)261);
			break;
		case 27:
			setScreen((short)2);
			break;
		case 31:
			// Keeps the thread list page so that back from the thread menu or from a post returns
			// to it.
			savedPageIndex = posX;
			posX = 0;
			currentForum = forums[timer];
			currentThreadId = currentForum.threadId;
			setScreen((short)32);
			tickCount = 0L;
			break;
		// Rows 0 and 2 open ProfileBuilderForm modes 8 and 9; rows 3 and 4 ask for replies in
		// order 1 and 2, and that order is reused when paging on screen 34.
		case 32:
			switch (timer)
			{
			case 0:
				LMIDlet.showScreen(ProfileBuilderForm.getInstance(game, 8));
				break;
			case 1:
				sendPostRequest();
				break;
			case 2:
				LMIDlet.showScreen(ProfileBuilderForm.getInstance(game, 9));
				break;
			case 3:
				sendReplyListRequest(1);
				break;
			case 4:
				sendReplyListRequest(2);
				break;
			default:
				break;
			}
			break;
		case 33:
			// Reading the post replaced posX and posY, so back restores the saved thread page and
			// the page count kept in maxPage.
			posX = savedPageIndex;
			posY = maxPage;
			setScreen((short)31);
			break;
		case 34:
			savedPageIndex = posX;
			// A reply's id is stored in threadId, so its content is asked for the same way as a
			// thread's.
			currentThreadId = forums[timer].threadId;
			sendPostRequest();
			tickCount = 0L;
			break;
		case 35:
			posX = savedPageIndex;
			posY = maxPage;
			setScreen((short)34);
			break;
		case 111:
		case 112:
		case 113:
		case 116:
			setScreen((short)11);
			break;
		case 114:
			setScreen((short)115);
			break;
		case 115:
			game.sendSelectMode((byte)2);
			setScreen((short)11);
			break;
		case 117:
			confirmStats();
			break;
		case 121:
			// Rows index the filtered list by page: row 4 on page 1 is element 17.
			selectedItem = (ItemRecord)itemList.elementAt(timer + posX * 13);
			setScreen((short)122);
			break;
		case 122:
			applyItemAction();
			break;
		case 123:
			setScreen((short)121);
			break;
		case 124:
			// The confirmed discard sends action code 2 and returns to the item list.
			game.sendItemAction(selectedItem.id, selectedItem.kind, (byte)2);
			setScreen((short)121);
			break;
		case 141:
		{
			ItemRecord item = (ItemRecord)itemList.elementAt(timer);
			// Summons the chosen pet with action code 0, then returns to the pet menu.
			game.sendItemAction(item.id, item.kind, (byte)0);
			setScreen((short)14);
			break;
		}
		case 151:
			// The party member's info text is requested and shown on screen 152 once
			// onInfoReceived fills labels.
			if ((game.nearbyUnits != null) && (game.nearbyUnits.length > 0))
			{
				sendInfoRequest(game.nearbyUnits[timer].id);
				setScreen((short)152);
			}
			else
			{
				setScreen((short)15);
			}
			break;
		case 152:
			setScreen((short)151);
			break;
		case 161:
			selectedItem = shopItems[timer];
			setScreen((short)162);
			break;
		case 162:
			switch (timer)
			{
			case 0:
				setScreen((short)163);
				break;
			case 1:
			{
				// The last argument is 1 when figureLayers holds a figure, otherwise 0.
				byte withFigure = 0;
				if (figureLayers != null)
				{
					withFigure = 1;
				}
				game.sendMoveCommand(selectedItem.id, selectedItem.kind, (byte)0, withFigure);
				break;
			}
			default:
				break;
			}
			break;
		case 163:
			// Buys one unit of the selected item.
			game.sendItemPurchase(selectedItem.id, selectedItem.kind, 1);
			setScreen((short)161);
			break;
		case 164:
			setScreen((short)161);
			break;
		case 171:
			setScreen((short)172);
			break;
		case 172:
		{
			int count = UiRenderer.digitsToInt(exchangeDigits);
			// The amount is sent only when it does not exceed game.gems, otherwise a message is
			// queued; either way the screen returns to 17.
			if (count <= game.gems)
			{
				sendDiamondExchange(count);
				setScreen((short)17);
			}
			else
			{
				game.messages.addElement("你没有足够的钻石!");
			}
			setScreen((short)17);
			break;
		}
		case 181:
			// Starts the recharge request for renewAmount and returns to the recharge menu at
			// once, without waiting for a result.
			sendUmpayRecharge();
			setScreen((short)18);
			break;
		case 184:
		case 185:
			setScreen((short)18);
			break;
		case 186:
			switch (timer)
			{
			case 0:
				LMIDlet.showScreen(ProfileBuilderForm.getInstance(game, 11));
				break;
			case 1:
				LMIDlet.showScreen(ProfileBuilderForm.getInstance(game, 12));
				break;
			default:
				break;
			}
			break;
		case 221:
			handlePlayerAction();
			break;
		case 222:
		case 223:
			// The nearby list always reopens on the first page held in mapUnits.
			posX = firstPage;
			setScreen((short)22);
			break;
		case 231:
			// An empty list has no entry to pick, so the key returns to the friend menu.
			if (contacts.length > 0)
			{
				selectedEntry = contacts[timer];
				setScreen((short)232);
			}
			else
			{
				setScreen((short)23);
			}
			break;
		case 232:
			handleFriendEntryAction();
			break;
		case 241:
			if (contacts.length > 0)
			{
				selectedEntry = contacts[timer];
				setScreen((short)242);
			}
			else
			{
				setScreen((short)24);
			}
			break;
		case 242:
			handleBlacklistEntryAction();
			break;
		case 261:
		{
			// Packs the channel switches into one bit mask
			byte mask = 0;
			for (byte bit = 0; bit < toggleFlags.length; bit = (byte)(bit + 1))
			{
				mask |= toggleFlags[bit] << bit;
			}
			// With switches 1, 0, 1 the loop builds mask 1 | 4 = 5, sent as one byte.
			sendChannelSwitches(mask);
			setScreen((short)26);
			break;
		}
		default:
			break;
		}
		break;
		// Back: many screens return to the id with its last digit dropped (121 to 12, 232 to 231);
		// the thread and reply lists instead request their parent list again.
		case 12:
		switch (flags)
		{
		case 1:
		case 2:
		case 21:
			// Closing a top menu calls openMenu(0), which switches to screen 0 and passes the mode
			// to game.setMapMode.
			openMenu((byte)0);
			break;
		case 3:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
			setScreen((short)2);
			break;
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 18:
		case 19:
			setScreen((short)1);
			break;
		case 17:
			setScreen((short)16);
			break;
		// forums now holds threads, so back from the thread list reloads the board list from page
		// 0.
		case 31:
			posX = 0;
			sendBoardListRequest();
			break;
		case 32:
		case 33:
			posX = savedPageIndex;
			posY = maxPage;
			setScreen((short)31);
			break;
		// Back from the reply list reloads the thread list of the current board from page 0.
		case 34:
			posX = 0;
			sendThreadListRequest();
			tickCount = 0L;
			break;
		case 35:
			posX = savedPageIndex;
			posY = maxPage;
			setScreen((short)34);
			break;
		case 111:
		case 112:
		case 113:
		case 114:
		case 116:
		case 117:
			setScreen((short)11);
			break;
		case 115:
			setScreen((short)114);
			break;
		case 121:
			setScreen((short)12);
			break;
		case 122:
		case 123:
		case 124:
			setScreen((short)121);
			break;
		case 141:
			setScreen((short)14);
			break;
		case 151:
			setScreen((short)15);
			break;
		case 152:
			setScreen((short)151);
			break;
		case 161:
			setScreen((short)16);
			break;
		case 162:
		case 163:
		case 164:
			setScreen((short)161);
			break;
		case 171:
		case 172:
			setScreen((short)17);
			break;
		case 181:
		case 184:
		case 185:
		case 186:
			setScreen((short)18);
			break;
		// Leaving a player clears selectedEntry and reopens the nearby list on the first held
		// page.
		case 221:
		case 222:
		case 223:
			selectedEntry = null;
			posX = firstPage;
			setScreen((short)22);
			break;
		case 231:
			setScreen((short)23);
			break;
		case 232:
			selectedEntry = null;
			setScreen((short)231);
			break;
		case 241:
			setScreen((short)24);
			break;
		case 242:
			selectedEntry = null;
			setScreen((short)241);
			break;
		case 261:
			setScreen((short)26);
			break;
		default:
			break;
		}
		break;
		default:
			break;
		}
	}

	/**
	 * Draws the current screen from labels and the fields set for that id, then calls drawOverlay.
	 */
	public void paint(Graphics graphics)
	{
		switch (flags)
		{
		case 1:
			UiRenderer.drawSmallMenu(graphics, labels, frame, timer);
			break;
		case 2:
			UiRenderer.drawRightMenu(graphics, labels, frame, timer);
			break;
		case 3:
		case 31:
		case 34:
		{
			// Entries wider than the screen scroll with the tick count
			int textWidth = graphics.getFont().stringWidth(labels[timer]);
			int offset = 0;
			// Only a selected row wider than 220 scrolls; its offset runs up to the text width and
			// restarts, so a 300-wide row takes offsets 0 to 300, then 0 again.
			if (textWidth > 220)
			{
				if (tickCount > textWidth)
				{
					tickCount = 0L;
				}
				offset = (int)tickCount;
			}
			UiRenderer.drawSelectableListWithOffset(graphics, labels, posX, posY, timer, offset);
			break;
		}
		case 11:
		case 12:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 23:
		case 24:
		case 25:
		case 26:
		case 32:
		case 122:
		case 151:
		case 162:
		case 186:
		case 221:
		case 232:
		case 242:
			UiRenderer.drawMenu(graphics, labels, frame, timer);
			break;
		case 13:
		case 27:
		case 33:
		case 35:
		case 111:
		case 112:
		case 113:
		case 152:
		case 184:
		case 185:
		case 222:
			UiRenderer.drawPagedList(graphics, labels, timer);
			break;
		case 19:
		case 115:
		case 124:
		case 163:
		case 172:
		case 181:
			UiRenderer.drawMessage(graphics, message);
			break;
		case 21:
			UiRenderer.drawPopupMenu(graphics, labels, frame, timer);
			break;
		case 22:
			UiRenderer.drawSelectableList(graphics, labels, posX, pageCount, timer);
			break;
		case 114:
			UiRenderer.drawPagedList(graphics, labels, timer);
			// Labels for the two actions of screen 114: select opens the confirm screen 115 and
			// back returns to 11.
			graphics.drawString("放弃", 0, 290, Graphics.TOP | Graphics.LEFT);
			graphics.drawString("返回", 210, 290, Graphics.TOP | Graphics.LEFT);
			break;
		case 116:
			// The own figure is drawn through the same path as another player's
			selectedEntry = game;
		// Screen 116 falls through here with selectedEntry set to the player; 223 draws the player
		// picked from the nearby list.
		case 223:
		{
			graphics.setClip(0, 0, 240, 320);
			// Centres a 176 by 208 area: on a 240 by 320 screen the origin is (32, 56); the base
			// image is chosen by the player's gender.
			int originX = (width - 176) / 2;
			int originY = (height - 208) / 2;
			graphics.drawImage(UiRenderer.loadImage("/av" + selectedEntry.gender + ".png"), originX, originY, Graphics.TOP | Graphics.LEFT);
			if (figureLayers != null)
			{
				for (byte i = 0; i < figureLayers.length; i = (byte)(i + 1))
				{
					graphics.drawImage(figureLayers[i].frameImage, originX + figureLayers[i].frameX, originY + figureLayers[i].frameY, Graphics.TOP | Graphics.LEFT);
				}
			}
			break;
		}
		case 117:
			UiRenderer.drawMenu(graphics, GameEngine.attributeNames, frame, timer);
			// Rows are 18 high from y 40, so row 2 sits at y 76; "-" appears once a value is above
			// its current attribute and "+" while points remain.
			for (int i = 0; i < 6; i++)
			{
				if (pendingStats[i] > game.attributeValues[i])
				{
					graphics.drawString("-", 60, 40 + i * 18, Graphics.TOP | Graphics.LEFT);
				}
				if (remainingPoints > 0)
				{
					graphics.drawString("+", 190, 40 + i * 18, Graphics.TOP | Graphics.LEFT);
				}
				graphics.drawString(pendingStats[i] + "", 120, 40 + i * 18, Graphics.TOP | Graphics.LEFT);
			}
			// White text; the clip limits the summary to one 18-pixel band at y 20.
			graphics.setColor(16777215);
			graphics.setClip(5, 20, 240, 18);
			graphics.drawString("剩余属性点：" + remainingPoints + " (按左右键分配)", 5, 20, Graphics.TOP | Graphics.LEFT);
			break;
		case 121:
		case 141:
		case 161:
			UiRenderer.drawPagedSelect(graphics, labels, columnValues, columnHeaders, posX, posY, timer, 0);
			break;
		case 123:
		case 164:
			// Kinds 70 to 77 are previewed on the player's own figure; other items show their text
			// with previewFrame passed to drawPagedListWithHeader.
			if ((selectedItem.kind >= 70) && (selectedItem.kind <= 77))
			{
				SpriteFrame[] frames = null;
				if (previewFrame != null)
				{
					graphics.setClip(0, 0, 240, 320);
					int originX = (width - 176) / 2;
					int originY = (height - 208) / 2;
					graphics.drawImage(UiRenderer.loadImage("/av" + game.gender + ".png"), originX, originY, Graphics.TOP | Graphics.LEFT);
					if (figureLayers != null)
					{
						// The previewed piece replaces the layer with the same frame index
						for (byte layer = 0; layer < figureLayers.length; layer++)
						{
							if (figureLayers[layer].frameIndex != previewFrame.frameIndex)
							{
								continue;
							}
							frames = new SpriteFrame[figureLayers.length];
							for (byte k = 0; k < figureLayers.length; k = (byte)(k + 1))
							{
								frames[k] = figureLayers[k];
							}
							frames[layer] = previewFrame;
							break;
						}
						// No layer shares the preview's frame index, so the piece is appended as
						// an extra layer.
						if (frames == null)
						{
							frames = new SpriteFrame[figureLayers.length + 1];
							for (byte k = 0; k < figureLayers.length; k = (byte)(k + 1))
							{
								frames[k] = figureLayers[k];
							}
							frames[figureLayers.length] = previewFrame;
						}
						// Orders the layers by frame index
						for (byte i = 0; i < frames.length; i = (byte)(i + 1))
						{
							for (byte j = 0; j < frames.length; j = (byte)(j + 1))
							{
								// After pass i, frames[i] holds the smallest index from i onward,
								// so lower indexes draw first and end up underneath: 3, 1, 2
								// becomes 1, 3, 2 after pass 0 and 1, 2, 3 after pass 1.
								if ((i > j) || (j + 1 >= frames.length) || (frames[i].frameIndex <= frames[(j + 1)].frameIndex))
								{
									continue;
								}
								SpriteFrame swap = frames[i];
								frames[i] = frames[(j + 1)];
								frames[(j + 1)] = swap;
							}
						}
					}
					else
					{
						// Without a loaded figure only the piece itself is drawn over the base
						// image.
						frames = new SpriteFrame[1];
						frames[0] = previewFrame;
					}
					for (byte layer = 0; layer < frames.length; layer = (byte)(layer + 1))
					{
						graphics.drawImage(frames[layer].frameImage, originX + frames[layer].frameX, originY + frames[layer].frameY, Graphics.TOP | Graphics.LEFT);
					}
				}
				if ((labels != null) && (labels.length > 0))
				{
					// A background band 18 pixels per text line is drawn over the figure, behind
					// the item text.
					UiRenderer.drawTiled(graphics, UiRenderer.sheet, 0, 0, 240, labels.length * 18, UiRenderer.headerRect[0], UiRenderer.headerRect[1], UiRenderer.headerRect[2], UiRenderer.headerRect[3]);
					graphics.setClip(0, 0, 240, 320);
					UiRenderer.drawLines(graphics, 5, 2, labels, 0, labels.length);
				}
			}
			else
			{
				UiRenderer.drawPagedListWithHeader(graphics, labels, timer, previewFrame);
			}
			break;
		case 171:
			UiRenderer.drawDigitEntry(graphics, message, exchangeDigits, timer);
			break;
		case 231:
		case 241:
			UiRenderer.drawSelectableList(graphics, labels, posX, posY, timer);
			break;
		case 261:
			UiRenderer.drawMenu(graphics, labels, frame, timer);
			// Each switch that is on gets the check image at x 210, on the row of its channel.
			for (byte i = 0; i < toggleFlags.length; i = (byte)(i + 1))
			{
				if (toggleFlags[i] == 1)
				{
					UiRenderer.drawImageRegion(graphics, UiRenderer.sheet, 210, 40 + 18 * i, UiRenderer.checkRect[2], UiRenderer.checkRect[3], UiRenderer.checkRect[0], UiRenderer.checkRect[1]);
				}
			}
			break;
		default:
			break;
		}
		drawOverlay(graphics);
	}

	private void drawOverlay(Graphics graphics)
	{
		short currentScreen = flags;
	}

	/**
	 * Resets the row cursor (timer), the scroll (frame) and the row count (speed), then builds
	 * labels or message for the new id and requests a repaint. Screens 114, 123 and 164 keep the
	 * labels already set, so callers must set labels before switching to them.
	 */
	public void setScreen(short screen)
	{
		flags = screen;
		timer = 0;
		frame = 0;
		speed = 0;
		switch (flags)
		{
		case 1:
			figureLayers = null;
			labels = mainMenu;
			speed = labels.length;
			break;
		case 2:
			// The scene decides the first row: dropped in WorldScreen and while auto-sailing on
			// the nav map, replaced by the return-to-city entry in WorldScene.
			if ((game.currentScene instanceof WorldScreen))
			{
				labels = new String[socialMenu.length - 1];
				System.arraycopy(socialMenu, 1, labels, 0, labels.length);
			}
			else if ((game.currentScene instanceof NavMapScreen))
			{
				if (((NavMapScreen)game.currentScene).autoSailing)
				{
					labels = new String[socialMenu.length - 1];
					System.arraycopy(socialMenu, 1, labels, 0, labels.length);
				}
				else
				{
					labels = socialMenu;
				}
			}
			else if ((game.currentScene instanceof WorldScene))
			{
				labels = new String[socialMenu.length];
				System.arraycopy(socialMenu, 1, labels, 1, labels.length - 1);
				labels[0] = returnCityMenu[0];
			}
			speed = labels.length;
			break;
		case 3:
		case 31:
		case 34:
			labels = new String[forums.length];
			for (byte i = 0; i < forums.length; i = (byte)(i + 1))
			{
				// Rows are numbered from 0 on every page: the first row reads "0." followed by its
				// text.
				labels[i] = i + "." + forums[i].text;
			}
			speed = labels.length;
			break;
		case 11:
			labels = playerInfoMenu;
			speed = labels.length;
			break;
		case 12:
			labels = itemCategories;
			speed = labels.length;
			break;
		case 13:
		{
			Vector lines = new Vector();
			String[] names = null;
			switch (game.job)
			{
			case 0:
				names = GameEngine.combatSkillNames;
				break;
			case 1:
				names = GameEngine.abilityNames;
				break;
			case 2:
				names = GameEngine.craftCategoryNames;
				break;
			default:
				break;
			}
			// The first ten skills are shared, the rest depend on the job
			for (byte i = 0; i < game.abilityLevels.length; i = (byte)(i + 1))
			{
				if (game.abilityLevels[i] > 0)
				{
					if (i < 10)
					{
						lines.addElement(GameEngine.passiveSkillNames[i] + " " + game.abilityLevels[i] + "级");
					}
					else
					{
						// For example abilityLevels[12] = 3 shows names[2] followed by level 3.
						lines.addElement(names[(i - 10)] + " " + game.abilityLevels[i] + "级");
					}
				}
			}
			labels = new String[lines.size()];
			for (byte i = 0; i < lines.size(); i = (byte)(i + 1))
			{
				labels[i] = ((String)lines.elementAt(i));
			}
			speed = labels.length;
			break;
		}
		case 14:
			labels = petActions;
			speed = labels.length;
			break;
		case 15:
			labels = teamActions;
			speed = labels.length;
			break;
		case 16:
			labels = shopCategories;
			speed = labels.length;
			break;
		case 17:
			labels = nicknameActions;
			speed = labels.length;
			break;
		case 18:
			labels = rechargeOptions;
			speed = labels.length;
			break;
		case 19:
			message = "真的要退出游戏吗？";
			break;
		case 21:
			labels = cityActions;
			speed = labels.length;
			break;
		case 22:
			// mapUnits holds the batch from setPaging; speed becomes the rows of page posX -
			// firstPage within it, so with 30 units at 13 a page the relative pages hold 13, 13
			// and 4 rows.
			if (receivedCount > 0)
			{
				speed = game.mapUnits.length;
				speed = UiRenderer.pageRowCount(speed, posX - firstPage, UiRenderer.pageCount(speed));
				labels = new String[speed];
				for (int i = 0; i < speed; i++)
				{
					PlayerProfile entry = game.mapUnits[(i + (posX - firstPage) * 13)];
					// redName 1 gets the same "/^1" prefix the item lists give durability 0.
					if (entry.redName == 1)
					{
						labels[i] = "/^1" + entry.name;
					}
					else
					{
						labels[i] = entry.name;
					}
				}
			}
			else
			{
				// Nothing has been received, so the social menu opens instead.
				setScreen((short)2);
			}
			break;
		case 23:
			labels = friendActions;
			speed = labels.length;
			break;
		case 24:
			labels = blacklistActions;
			speed = labels.length;
			break;
		case 25:
			labels = chatActions;
			speed = labels.length;
			break;
		case 26:
			labels = channelToggles;
			speed = labels.length;
			break;
		case 27:
			labels = UiRenderer.wrapText("http://wap.game.example", 200);
			speed = labels.length;
			break;
		case 32:
			labels = forumActions;
			speed = labels.length;
			break;
		case 111:
			// Twelve equipment rows: the slots of kinds 2 to 10, the first and second equipped
			// ring of kind 11, and kind 1 last.
			speed = 12;
			labels = new String[speed];
			labels[0] = decorateItemName("头盔：", 2);
			labels[1] = decorateItemName("胸甲：", 3);
			labels[2] = decorateItemName("披风：", 4);
			labels[3] = decorateItemName("项链：", 5);
			labels[4] = decorateItemName("手套：", 6);
			labels[5] = decorateItemName("肩甲：", 7);
			labels[6] = decorateItemName("腰带：", 8);
			labels[7] = decorateItemName("腿甲：", 9);
			labels[8] = decorateItemName("鞋子：", 10);
			labels[9] = decorateNthItemName("戒指：", 0);
			labels[10] = decorateNthItemName("戒指：", 1);
			labels[11] = decorateItemName("火炮：", 1);
			break;
		case 112:
			labels = new String[22];
			labels[0] = "昵称 ：" + game.name;
			labels[1] = "等级 ：" + game.level;
			labels[2] = "HP/MHP ：" + game.hp + "/" + game.maxHp;
			labels[3] = "MP/MMP ：" + game.mp + "/" + game.maxMp;
			labels[4] = "力量 ：" + game.attributeValues[0];
			labels[5] = "敏捷 ：" + game.attributeValues[1];
			labels[6] = "体质 ：" + game.attributeValues[2];
			labels[7] = "智力 ：" + game.attributeValues[3];
			labels[8] = "感知 ：" + game.attributeValues[4];
			labels[9] = "魅力 ：" + game.attributeValues[5];
			labels[10] = "剩余技能点 ：" + game.skillPoints;
			labels[11] = "剩余属性点 ：" + game.attributePoints;
			labels[12] = "金钱 ：" + game.gold;
			labels[13] = "钻石 ：" + game.gems;
			labels[14] = "仓库 ：" + game.warehouseSize;
			// genderNames, jobNames and rankNames are indexed directly by game.gender, game.job
			// and game.stage.
			labels[15] = "性别 ：" + GameEngine.genderNames[game.gender];
			labels[16] = "职业 ：" + GameEngine.jobNames[game.job];
			labels[17] = "帮会 ：" + game.guildName;
			labels[18] = "头衔 ：" + GameEngine.rankNames[game.stage];
			labels[19] = "声望 ：" + game.fame;
			labels[20] = "升级所需经验 ：" + game.experienceNeeded;
			labels[21] = "红名点数 ：" + game.redNamePoints;
			speed = labels.length;
			break;
		case 113:
			labels = new String[12];
			labels[0] = "舰船名称：" + game.playerInfo.name;
			labels[1] = "魔法属性：" + game.playerInfo.magicAttribute;
			labels[2] = "舰船速度：" + game.playerInfo.speed;
			labels[3] = "船帆：" + game.playerInfo.sail;
			labels[4] = "船首像：" + game.playerInfo.figurehead;
			labels[5] = "旗帜：" + game.playerInfo.banner;
			labels[6] = "舱位/最大舱位：" + game.playerInfo.cargoUsed + " / " + game.playerInfo.cargoCapacity;
			// Cargo rows 7 to 11 show slots 1 to 5, that is equippedItems elements 0 to 4; a
			// missing slot keeps just its heading.
			for (int i = 1; i < 6; i++)
			{
				labels[(i + 6)] = "货物" + i + ": ";
				ItemRecord item = getCargoItem(i);
				if (item != null)
				{
					labels[(i + 6)] = labels[(i + 6)] + item.label + "(" + item.grade + ") * " + item.quantity;
				}
			}
			speed = labels.length;
			break;
		case 114:
			// Shows the labels set by showText before this call.
			speed = labels.length;
			break;
		case 115:
			message = "确定要放弃当前任务吗？";
			break;
		case 117:
			speed = GameEngine.attributeNames.length;
			break;
		case 121:
		{
			columnHeaders[0] = "名称";
			columnHeaders[1] = "数量";
			selectedItem = null;
			previewFrame = null;
			// posY becomes the page count and rowCount the rows on page posX; element k of page p is
			// k + p * 13.
			posY = UiRenderer.pageCount(itemList.size());
			int rowCount = UiRenderer.pageRowCount(itemList.size(), posX, posY);
			labels = new String[rowCount];
			columnValues = new String[labels.length];
			for (int k = 0; k < rowCount; k++)
			{
				ItemRecord item = (ItemRecord)itemList.elementAt(k + posX * 13);
				// durability 0 gets "/^1", 1..9 "/^0", 10 and up no prefix; decorateItemName uses the
				// same rule.
				if (item.durability == 0)
				{
					labels[k] = "/^1" + item.label;
				}
				else if (item.durability < 10)
				{
					labels[k] = "/^0" + item.label;
				}
				else
				{
					labels[k] = item.label;
				}
				// Bit 4 (being mailed) wins over bit 0: flags 0x11 only gets the mailing suffix,
				// flags 0x01 gets the "*" prefix; bit 0 is the flag that also chooses unequip over
				// equip.
				if (((item.flags >> 4 & 0x1) == 1))
				{
					labels[k] = labels[k] + " (邮寄中)";
				}
				else if (((item.flags & 0x1) == 1))
				{
					labels[k] = "*" + labels[k];
				}
				columnValues[k] = "" + item.quantity;
			}
			speed = labels.length;
			break;
		}
		case 122:
			buildEquipActions();
			speed = labels.length;
			break;
		case 123:
			speed = labels.length;
			break;
		case 124:
			// Confirmation for the discard, which select sends with action code 2.
			message = "确认要丢弃道具[" + selectedItem.label + "]吗?";
			break;
		case 141:
		{
			columnHeaders[0] = "宠物";
			columnHeaders[1] = "等级";
			selectedItem = null;
			previewFrame = null;
			posY = UiRenderer.pageCount(itemList.size());
			int rowCount = UiRenderer.pageRowCount(itemList.size(), posX, posY);
			labels = new String[rowCount];
			columnValues = new String[labels.length];
			for (int k = 0; k < rowCount; k++)
			{
				ItemRecord item = (ItemRecord)itemList.elementAt(k + posX * 13);
				labels[k] = item.label;
				columnValues[k] = "" + item.grade;
			}
			speed = labels.length;
			break;
		}
		case 151:
			labels = new String[game.nearbyUnits.length];
			for (int j = 0; j < game.nearbyUnits.length; j++)
			{
				labels[j] = game.nearbyUnits[j].name;
			}
			speed = labels.length;
			break;
		case 161:
			columnHeaders[0] = "名称";
			columnHeaders[1] = "价格(钻石)";
			selectedItem = null;
			// The shop holds only the items of the current page, so rows index shopItems directly.
			labels = new String[shopItems.length];
			columnValues = new String[labels.length];
			for (int j = 0; j < shopItems.length; j++)
			{
				labels[j] = shopItems[j].label;
				columnValues[j] = "" + shopItems[j].price;
			}
			speed = labels.length;
			break;
		case 162:
			labels = shopActions;
			speed = labels.length;
			break;
		case 163:
			message = new StringBuffer().append("购买[").append(selectedItem.label).append("]需要").append(selectedItem.price).append("钻石，确定购买吗?").toString();
			break;
		case 164:
			speed = labels.length;
			break;
		case 171:
		{
			startAmount = 1;
			// The amount starts at 1 (startAmount) with the cursor on the last of the 9 digits.
			maxDiamonds = Math.min(UiRenderer.largestWithDigits((byte)9), game.gems);
			exchangeDigits = UiRenderer.toDigits(startAmount);
			int count = UiRenderer.digitsToInt(exchangeDigits);
			message = "请输入您要兑换的钻石数量," + count + "个钻石可以兑换" + count * 1000 + "个金币";
			// Cursor starts on the last digit (index 8) of nine, matching speed 9.
			timer = 8;
			speed = 9;
			break;
		}
		case 172:
		{
			int count = UiRenderer.digitsToInt(exchangeDigits);
			// Each diamond converts to 1000 gold: 25 diamonds show 25000.
			message = "用" + count + "个钻石兑换" + count * 1000 + "个金币,确定吗?";
			break;
		}
		case 181:
			message = new StringBuffer().append("续费").append(renewAmount).append("元到帐号").append(game.userName).append(
					", 确认吗?").toString();
			break;
		case 184:
			labels = UiRenderer.wrapText("每个价位每月限充两次,充钻成功有短信通知,不成功不收费", 200);
			speed = labels.length;
			break;
		case 185:
			labels = UiRenderer.wrapText("发送011到555000123获得50颗钻石，收费5元\\发送012到555000123获得101颗钻石，收费10元\\发送013到555000123获得204颗钻石，收费20元", 200);
			speed = labels.length;
			break;
		case 186:
			labels = creditCardOptions;
			speed = labels.length;
			break;
		case 221:
			// The first action is hidden in WorldScreen, and in WorldScene when the player shares
			// the viewer's guild; handlePlayerAction shifts its index by the same rule.
			if (((game.currentScene instanceof NavMapScreen)) || ((game.currentScene instanceof WorldScene)))
			{
				if ((game.currentScene instanceof NavMapScreen))
				{
					labels = playerActions;
				}
				else if (selectedEntry.guild.compareTo(game.guildName) == 0)
				{
					labels = new String[playerActions.length - 1];
					System.arraycopy(playerActions, 1, labels, 0, labels.length);
				}
				else
				{
					labels = playerActions;
				}
			}
			else if ((game.currentScene instanceof WorldScreen))
			{
				labels = new String[playerActions.length - 1];
				System.arraycopy(playerActions, 1, labels, 0, labels.length);
			}
			speed = labels.length;
			break;
		case 231:
		case 241:
			// Each row shows the name and caption of one contact on the current page.
			labels = new String[contacts.length];
			for (int j = 0; j < contacts.length; j++)
			{
				labels[j] = contacts[j].name + " " + contacts[j].caption;
			}
			speed = labels.length;
			break;
		case 232:
			labels = friendEntryActions;
			speed = labels.length;
			break;
		case 242:
			labels = deleteActions;
			speed = labels.length;
			break;
		case 261:
			// Bit j of game.channelSwitches turns switch j on or off.
			for (int j = 0; j < toggleFlags.length; j++)
			{
				// channelSwitches 5 sets the switches to 1, 0, 1; select on screen 261 packs them
				// back into 5.
				toggleFlags[j] = (byte)(game.channelSwitches >> j & 0x1);
			}
			labels = channelNames;
			speed = labels.length;
			break;
		default:
			break;
		}
		requestRepaint();
	}

	/**
	 * Mode 1 opens the main menu, 2 the social menu and 3 the city menu; any other value switches
	 * to screen 0, which paint draws nothing for, and calls game.setMapMode(false, mode).
	 */
	public void openMenu(byte mode)
	{
		if (mode == 1)
		{
			setScreen((short)1);
		}
		else if (mode == 2)
		{
			setScreen((short)2);
		}
		else if (mode == 3)
		{
			setScreen((short)21);
		}
		else
		{
			setScreen((short)0);
			game.setMapMode(false, mode);
		}
	}

	/**
	 * Rebuilds the list without the entry whose id equals the given id and reopens it on the same page.
	 * If id is absent, or the list is empty, the array bounds throw and the catch returns to the
	 * social menu.
	 */
	public void removeContact(int id, byte listType)
	{
		try
		{
			PlayerProfile[] remaining = new PlayerProfile[contacts.length - 1];
			byte keptCount = 0;
			for (byte i = 0; i < contacts.length; i++)
			{
				if (contacts[i].id != id)
				{
					remaining[(keptCount++)] = contacts[i];
				}
			}
			openContactList(remaining, listType, posX, posY);
		}
		catch (Exception ex)
		{
			setScreen((short)2);
		}
	}

	/**
	 * Wraps text to width 200 and shows it on screen 114, which keeps these labels.
	 */
	public void showText(String text)
	{
		labels = UiRenderer.wrapText(text, 200);
		setScreen((short)114);
	}

	/**
	 * frames[0] is the shown piece and the rest are the figure's layers; figureLayers is replaced
	 * only when more than one frame arrives.
	 */
	public void showPlayerDialog(String text, SpriteFrame[] frames)
	{
		labels = UiRenderer.wrapText(text, 200);
		if ((frames != null) && (frames.length > 0) && (frames[0] != null))
		{
			previewFrame = frames[0];
			if (frames.length > 1)
			{
				figureLayers = new SpriteFrame[frames.length - 1];
				for (byte i = 0; i < frames.length - 1; i++)
				{
					figureLayers[i] = frames[(i + 1)];
				}
			}
		}
		else
		{
			previewFrame = null;
		}
		// Item details open only from the item action menu (122 to 123) or the shop action menu
		// (162 to 164); on other screens the data is stored but the screen stays.
		switch (flags)
		{
		case 122:
			setScreen((short)123);
			break;
		case 162:
			setScreen((short)164);
			break;
		default:
			break;
		}
	}

	/**
	 * Stores one page of a shop category and shows it; page and pages become posX and posY for
	 * paging with keys 2 and 5.
	 */
	public void openShop(byte category, byte page, int pages, ItemRecord[] items)
	{
		shopItems = items;
		posX = page;
		posY = pages;
		shopCategory = category;
		setScreen((short)161);
	}

	/**
	 * Records the nearby batch: count entries held from page first on, out of total. At 13 a page,
	 * first 2, count 26 and total 65 give endPage 4 and pageCount 5, so paging redraws pages 2 and
	 * 3 and asks the server beyond them; with total 0 only receivedCount changes.
	 */
	public void setPaging(byte first, int count, int total)
	{
		receivedCount = count;
		if (total > 0)
		{
			firstPage = first;
			endPage = (first + UiRenderer.pageCount(count));
			pageCount = UiRenderer.pageCount(total);
		}
		if (flags == 22)
		{
			posX = firstPage;
			setScreen((short)22);
		}
	}

	/**
	 * listType 0 shows the friend list (231) and 1 the blacklist (241); other values store the
	 * data without changing screen.
	 */
	public void openContactList(PlayerProfile[] entries, byte listType, int page, int pages)
	{
		posX = page;
		contacts = entries;
		posY = pages;
		if (listType == 0)
		{
			setScreen((short)231);
		}
		else if (listType == 1)
		{
			setScreen((short)241);
		}
	}

	/**
	 * Rows follow mainMenu; row 6 opens the recharge menu 18, while the exchange menu 17 is
	 * reached from the shop's row 4.
	 */
	private void handleMainMenu()
	{
		switch (timer)
		{
		case 0:
			setScreen((short)11);
			break;
		case 1:
			setScreen((short)12);
			break;
		case 2:
			setScreen((short)13);
			break;
		case 3:
			setScreen((short)14);
			break;
		case 4:
			setScreen((short)15);
			break;
		case 5:
			setScreen((short)16);
			break;
		case 6:
			setScreen((short)18);
			break;
		case 7:
			setScreen((short)19);
			break;
		default:
			break;
		}
	}

	/**
	 * Row 4 asks for the player's own figure with id 0; onFigureReceived then opens screen 116
	 * because this menu (11) is still current.
	 */
	private void handleInfoMenu()
	{
		switch (timer)
		{
		case 0:
			setScreen((short)112);
			break;
		case 1:
			setScreen((short)111);
			break;
		case 2:
			setScreen((short)113);
			break;
		case 3:
			// The quest view is requested only while questId is above 0.
			if (game.questId > 0)
			{
				game.sendSelectMode((byte)3);
			}
			else
			{
				game.messages.addElement("没有任务!");
			}
			break;
		case 4:
			sendFigureRequest(0);
			break;
		case 5:
			if (game.attributePoints > 0)
			{
				// game.attributePoints holds the points still to assign; pendingStats starts as a copy of
				// the current attributes so RIGHT and LEFT work on a draft.
				remainingPoints = game.attributePoints;
				pendingStats = new short[game.attributeValues.length];
				for (byte i = 0; i < pendingStats.length; i++)
				{
					pendingStats[i] = game.attributeValues[i];
				}
				setScreen((short)117);
			}
			else
			{
				game.messages.addElement("没有可分配的属性点!");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the draft only if at least one point was spent; the screen stays open until the player
	 * goes back.
	 */
	private void confirmStats()
	{
		if (remainingPoints < game.attributePoints)
		{
			sendStatAllocation(pendingStats);
		}
	}

	/**
	 * Category rows 0..4 match item category 2, 3, 4, 20 and 9. An unknown category uses -1, and the
	 * list restarts at page 0.
	 */
	private void filterItems(byte category)
	{
		itemCategory = category;
		itemList.removeAllElements();
		int itemFlags = -1;
		switch (category)
		{
		case 0:
			itemFlags = 2;
			break;
		case 1:
			itemFlags = 3;
			break;
		case 2:
			itemFlags = 4;
			break;
		case 3:
			itemFlags = 20;
			break;
		case 4:
			itemFlags = 9;
			break;
		default:
			break;
		}
		for (int j = 0; j < game.inventory.size(); j++)
		{
			ItemRecord item = (ItemRecord)game.inventory.elementAt(j);
			if (item.category == itemFlags)
			{
				itemList.addElement(item);
			}
		}
		posX = 0;
		posY = UiRenderer.pageCount(itemList.size());
	}

	/**
	 * Pets are inventory items of kind 45 to 47; paging restarts at page 0.
	 */
	private void filterPets()
	{
		itemList.removeAllElements();
		for (int i = 0; i < game.inventory.size(); i++)
		{
			ItemRecord item = (ItemRecord)game.inventory.elementAt(i);
			if ((item.kind >= 45) && (item.kind <= 47))
			{
				itemList.addElement(item);
			}
		}
		posX = 0;
		posY = UiRenderer.pageCount(itemList.size());
	}

	/**
	 * Fills offeredActions and builds labels in equipActions order. applyItemAction relies on the
	 * resulting row positions, so both must change together.
	 */
	private void buildEquipActions()
	{
		for (byte i = 0; i < offeredActions.length; i++)
		{
			offeredActions[i] = 0;
		}
		switch (selectedItem.category)
		{
		// Category 2 offers equip or unequip by bit 0, then view, decompose and discard, plus mail
		// when bit 2 is set: an equipped item without bit 2 lists unequip, view, decompose,
		// discard.
		case 2:
			if (((selectedItem.flags & 0x1) == 0))
			{
				offeredActions[0] = 1;
			}
			else if (((selectedItem.flags & 0x1) == 1))
			{
				offeredActions[1] = 1;
			}
			offeredActions[2] = 1;
			offeredActions[4] = 1;
			offeredActions[5] = 1;
			if (((selectedItem.flags >> 2 & 0x1) == 1))
			{
				offeredActions[6] = 1;
			}
			break;
		case 3:
		case 4:
		case 9:
		case 10:
			// Categories 3, 4, 9 and 10 offer view, use when bit 1 is set, discard, and mail when
			// bit 2 is set.
			offeredActions[2] = 1;
			if (((selectedItem.flags >> 1 & 0x1) == 1))
			{
				offeredActions[3] = 1;
			}
			offeredActions[5] = 1;
			if (((selectedItem.flags >> 2 & 0x1) == 1))
			{
				offeredActions[6] = 1;
			}
			break;
		default:
			break;
		}
		// Labels are built from the flags in equipActions order, so row numbers depend on which
		// actions are offered.
		int count = 0;
		for (byte i = 0; i < offeredActions.length; i++)
		{
			if (offeredActions[i] == 1)
			{
				count++;
			}
		}
		labels = new String[count];
		int row = 0;
		for (byte i = 0; i < offeredActions.length; i++)
		{
			if (offeredActions[i] == 1)
			{
				labels[(row++)] = equipActions[i];
			}
		}
	}

	/**
	 * Items being mailed (flags bit 4) accept no action. Action codes used: 0 equip, 1 unequip, 2
	 * discard, 3 use, 4 decompose.
	 */
	private void applyItemAction()
	{
		if (((selectedItem.flags >> 4 & 0x1) == 1))
		{
			game.messages.addElement("装备邮寄中");
			return;
		}
		switch (selectedItem.category)
		{
		case 2:
			// For category 2 the rows are equip or unequip, view, decompose, discard, then mail.
			switch (timer)
			{
			case 0:
				if (((selectedItem.flags & 0x1) == 0))
				{
					game.sendItemAction(selectedItem.id, selectedItem.kind, (byte)0);
				}
				else if (((selectedItem.flags & 0x1) == 1))
				{
					game.sendItemAction(selectedItem.id, selectedItem.kind, (byte)1);
				}
				setScreen((short)121);
				break;
			case 1:
				// Viewing asks the server for the item details with a last argument of 0.
				game.sendMoveCommand(selectedItem.id, selectedItem.kind, (byte)0, (byte)0);
				break;
			case 2:
				game.sendItemAction(selectedItem.id, selectedItem.kind, (byte)4);
				setScreen((short)121);
				break;
			case 3:
				setScreen((short)124);
				break;
			case 4:
				LMIDlet.showScreen(MessageForm.create(game, (byte)1, selectedItem, ""));
				setScreen((short)121);
				break;
			default:
				break;
			}
			break;
		case 3:
		case 4:
		case 9:
		case 10:
			// Rows here shift depending on whether use (flags bit 1) was offered: view, [use],
			// discard, [mail].
			switch (timer)
			{
			case 0:
				game.sendMoveCommand(selectedItem.id, selectedItem.kind, (byte)0, (byte)0);
				break;
			case 1:
				if (((selectedItem.flags >> 1 & 0x1) == 1))
				{
					game.sendItemAction(selectedItem.id, selectedItem.kind, (byte)3);
					setScreen((short)121);
				}
				else
				{
					setScreen((short)124);
				}
				break;
			case 2:
				if (((selectedItem.flags >> 1 & 0x1) == 1))
				{
					setScreen((short)124);
				}
				else
				{
					LMIDlet.showScreen(MessageForm.create(game, (byte)1, selectedItem, ""));
					setScreen((short)121);
				}
				break;
			case 3:
				LMIDlet.showScreen(MessageForm.create(game, (byte)1, selectedItem, ""));
				setScreen((short)121);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	private void handlePetMenu()
	{
		switch (timer)
		{
		case 0:
			filterPets();
			if (itemList.size() == 0)
			{
				game.messages.addElement("没有此类道具!");
			}
			else
			{
				setScreen((short)141);
			}
			break;
		case 1:
			for (int i = 0; i < game.inventory.size(); i++)
			{
				ItemRecord item;
				// Dismisses the first pet with bit 0 set (action code 1) and stops; if none has
				// it, nothing is sent.
				if (((item = (ItemRecord)game.inventory.elementAt(i)).kind >= 45) && (item.kind <= 47) && ((item.flags & 0x1) == 1))
				{
					game.sendItemAction(item.id, item.kind, (byte)1);
					return;
				}
			}
			break;
		case 2:
			LMIDlet.showScreen(ProfileBuilderForm.getInstance(game, 2));
			break;
		default:
			break;
		}
	}

	private void handleTeamMenu()
	{
		switch (timer)
		{
		case 0:
			LMIDlet.showScreen(ProfileBuilderForm.getInstance(game, 0));
			break;
		case 1:
			// The team list reuses game.nearbyUnits; an empty array queues a message instead.
			if ((game.nearbyUnits != null) && (game.nearbyUnits.length > 0))
			{
				setScreen((short)151);
			}
			else
			{
				game.messages.addElement("没有加入队伍!");
			}
			break;
		case 2:
			game.sendQuery((byte)1);
			break;
		default:
			break;
		}
	}

	/**
	 * Rows map to the transfer codes 6, 5, 7, 8 and 10 for page 0; row 4 opens the diamond
	 * exchange menu 17 instead.
	 */
	private void handleShopMenu()
	{
		posX = 0;
		switch (timer)
		{
		case 0:
			game.sendTransfer((byte)6, posX);
			break;
		case 1:
			game.sendTransfer((byte)5, posX);
			break;
		case 2:
			game.sendTransfer((byte)7, posX);
			break;
		case 3:
			game.sendTransfer((byte)8, posX);
			break;
		case 4:
			setScreen((short)17);
			break;
		case 5:
			game.sendTransfer((byte)10, posX);
			break;
		default:
			break;
		}
	}

	private void handleDiamondMenu()
	{
		switch (timer)
		{
		case 0:
			LMIDlet.showScreen(ProfileBuilderForm.getInstance(game, 1));
			break;
		case 1:
			if (game.gems > 0)
			{
				setScreen((short)171);
			}
			else
			{
				game.messages.addElement("你没有钻石!");
			}
			break;
		default:
			break;
		}
	}

	private void handleRechargeMenu()
	{
		switch (timer)
		{
		case 0:
			renewAmount = 20;
			setScreen((short)181);
			break;
		case 1:
			renewAmount = 10;
			setScreen((short)181);
			break;
		case 2:
			renewAmount = 5;
			setScreen((short)181);
			break;
		case 3:
			setScreen((short)184);
			break;
		case 4:
			setScreen((short)185);
			return;
		case 5:
			setScreen((short)186);
			break;
		default:
			break;
		}
	}

	private void handleSocialMenu()
	{
		int index = timer;
		posX = 0;
		// Shifts the index when the first entry is hidden in this scene
		if ((game.currentScene instanceof WorldScreen))
		{
			index++;
		}
		else if (((game.currentScene instanceof NavMapScreen)) && (((NavMapScreen)game.currentScene).autoSailing))
		{
			index++;
		}
		// After the shift, index matches socialMenu: row 0 in a WorldScreen is index 1, the player
		// list.
		switch (index)
		{
		case 0:
			// Index 0 asks for an attack target on the nav map and closes the menu, or in
			// WorldScene runs the return-to-city row through switchScreen.
			if ((game.currentScene instanceof NavMapScreen))
			{
				((NavMapScreen)game.currentScene).requestAttackTarget();
				openMenu((byte)0);
			}
			else if ((game.currentScene instanceof WorldScene))
			{
				((WorldScene)game.currentScene).switchScreen();
			}
			break;
		case 1:
			// The nearby list needs a batch from setPaging and opens on its first held page.
			if (receivedCount > 0)
			{
				posX = firstPage;
				setScreen((short)22);
			}
			else
			{
				game.messages.addElement("附近没有发现其他玩家!");
			}
			break;
		case 2:
			setScreen((short)23);
			break;
		case 3:
			setScreen((short)24);
			break;
		case 4:
			setScreen((short)25);
			break;
		case 5:
			setScreen((short)26);
			break;
		case 6:
			setScreen((short)27);
			break;
		case 7:
			sendBoardListRequest();
			break;
		default:
			break;
		}
	}

	/**
	 * Each row acts on the city under the ship, which requires the nav map to be the current
	 * scene; the menu then closes through openMenu(0).
	 */
	private void handleCityMenu()
	{
		switch (timer)
		{
		case 0:
		{
			short city = ((NavMapScreen)game.currentScene).getCityUnderShip();
			game.enterMap(city);
			break;
		}
		case 1:
			sendCityInfoRequest(((NavMapScreen)game.currentScene).getCityUnderShip());
			break;
		case 2:
			((NavMapScreen)game.currentScene).enterCity();
			break;
		default:
			break;
		}
		openMenu((byte)0);
	}

	/**
	 * The shift mirrors the row dropped in setScreen(221), so the index matches playerActions.
	 */
	private void handlePlayerAction()
	{
		int index = timer;
		// Shifts the index when the attack entry is hidden
		if ((game.currentScene instanceof WorldScreen))
		{
			index++;
		}
		else if (((game.currentScene instanceof WorldScene)) && (selectedEntry.guild.compareTo(game.guildName) == 0))
		{
			index++;
		}
		switch (index)
		{
		// Request codes per row: team 6, add friend 0, blacklist 2, each sent with the current
		// page in posX; the attack row also closes the menu.
		case 0:
			game.sendSlotChoice(selectedEntry.id, (byte)1);
			openMenu((byte)0);
			break;
		case 1:
			game.sendNamedRequest(selectedEntry.id, "", (byte)6, posX);
			break;
		case 2:
			ChatForm.getInstance(game).showPrivateChat(selectedEntry.name);
			break;
		case 3:
			// The info text arrives through onInfoReceived, which fills labels while screen 222 is
			// current.
			sendInfoRequest(selectedEntry.id);
			setScreen((short)222);
			break;
		case 4:
			sendFigureRequest(selectedEntry.id);
			break;
		case 5:
			game.sendNamedRequest(selectedEntry.id, "", (byte)0, posX);
			break;
		case 6:
			game.sendNamedRequest(selectedEntry.id, "", (byte)2, posX);
			break;
		default:
			break;
		}
	}

	/**
	 * Rows follow friendEntryActions: team request (code 6), private chat, delete (code 1).
	 */
	private void handleFriendEntryAction()
	{
		switch (timer)
		{
		case 0:
			game.sendNamedRequest(selectedEntry.id, "", (byte)6, posX);
			break;
		case 1:
			ChatForm.getInstance(game).showPrivateChat(selectedEntry.name);
			break;
		case 2:
			game.sendNamedRequest(selectedEntry.id, "", (byte)1, posX);
			break;
		default:
			break;
		}
	}

	/**
	 * The single row removes the entry with request code 3.
	 */
	private void handleBlacklistEntryAction()
	{
		switch (timer)
		{
		case 0:
			game.sendNamedRequest(selectedEntry.id, "", (byte)3, posX);
			break;
		default:
			break;
		}
	}

	/**
	 * Either row closes the menu afterwards.
	 */
	private void handleChatActions()
	{
		switch (timer)
		{
		case 0:
			LMIDlet.showScreen(ChatForm.getInstance(game));
			break;
		case 1:
			game.cycleViewMode();
			break;
		default:
			break;
		}
		openMenu((byte)0);
	}

	/**
	 * Appends the label of the first equipped item (bit 0 set) of the given kind with its
	 * durability prefix; an empty slot returns the heading alone.
	 */
	private String decorateItemName(String prefix, int kind)
	{
		for (int i = 0; i < game.inventory.size(); i++)
		{
			ItemRecord item = (ItemRecord)game.inventory.elementAt(i);
			if ((item.kind == kind) && (((item.flags & 0x1) == 1)))
			{
				if (item.durability == 0)
				{
					return "/^1" + prefix + item.label;
				}
				if (item.durability < 10)
				{
					return "/^0" + prefix + item.label;
				}
				return prefix + item.label;
			}
		}
		return prefix;
	}

	/**
	 * Skips index equipped rings (kind 11) and describes the next one, so index 1 gives the second
	 * equipped ring in inventory order.
	 */
	private String decorateNthItemName(String prefix, int index)
	{
		byte found = 0;
		for (int i = 0; i < game.inventory.size(); i++)
		{
			ItemRecord item = (ItemRecord)game.inventory.elementAt(i);
			if ((item.kind == 11) && (((item.flags & 0x1) == 1)))
			{
				if (found >= index)
				{
					if (item.durability == 0)
					{
						return "/^1" + prefix + item.label;
					}
					if (item.durability < 10)
					{
						return "/^0" + prefix + item.label;
					}
					return prefix + item.label;
				}
				found = (byte)(found + 1);
			}
		}
		return prefix;
	}

	/**
	 * Slot is 1-based: slot 3 returns equippedItems element 2, and with only 2 elements slot 3
	 * returns null.
	 */
	private ItemRecord getCargoItem(int slot)
	{
		if (game.equippedItems.size() < slot)
		{
			return null;
		}
		return (ItemRecord)game.equippedItems.elementAt(slot - 1);
	}

	/**
	 * Picks the request path for 5, 10 or 20; any other renewAmount returns to the recharge menu
	 * without a request. This request goes to GameConfig.payHost through network.startRequest
	 * rather than the message queue.
	 */
	private void sendUmpayRecharge()
	{
		String str1 = "";
		String str2;
		switch (renewAmount)
		{
		case 5:
			str2 = "/r.aspx?id=43x0x7x19x2%2c011";
			break;
		case 10:
			str2 = "/r.aspx?id=43x0x7x20x2%2c012";
			break;
		case 20:
			str2 = "/r.aspx?id=43x0x7x21x2%2c013";
			break;
		default:
			setScreen((short)18);
			return;
		}
		game.setWaiting(true);
		network.startRequest(GameConfig.payHost, str2);
	}

	/**
	 * Rebuilds the open item or pet list from game.inventory with the same category; posX returns
	 * to page 0, and an emptied list goes back to its menu.
	 */
	public void refreshList()
	{
		switch (flags)
		{
		case 121:
			filterItems(itemCategory);
			if (itemList.size() == 0)
			{
				setScreen((short)12);
			}
			else
			{
				setScreen((short)121);
			}
			break;
		case 141:
			filterPets();
			if (itemList.size() == 0)
			{
				setScreen((short)14);
			}
			else
			{
				setScreen((short)141);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Message 41 with the player id, 0 for the own figure. Each send method below has this shape:
	 * reset, write the fields, enqueue under its message type, set waiting.
	 */
	private void sendFigureRequest(int id)
	{
		try
		{
			buffer.reset();
			dataStream.writeInt(id);
			network.enqueue((byte)41, buffer.toByteArray());
			game.setWaiting(true);
			buffer.reset();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Reply layout: byte layer count, then per layer short x, short y, short byte length and the
	 * image bytes. A count of 0 or less leaves figureLayers null.
	 */
	public void onFigureReceived(DataInputStream in)
	{
		try
		{
			byte count = in.readByte();
			figureLayers = null;
			if (count > 0)
			{
				figureLayers = new SpriteFrame[count];
				for (byte i = 0; i < count; i++)
				{
					figureLayers[i] = new SpriteFrame();
					figureLayers[i].frameX = in.readShort();
					figureLayers[i].frameY = in.readShort();
					byte[] data = new byte[in.readShort()];
					in.readFully(data);
					figureLayers[i].frameImage = UiRenderer.loadImageBytes(data);
				}
			}
			// The figure opens as screen 116 when asked from the info menu and as 223 when asked
			// for another player.
			switch (flags)
			{
			case 11:
				setScreen((short)116);
				break;
			case 221:
				setScreen((short)223);
				break;
			default:
				break;
			}
			game.setWaiting(false);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Message 55 with the diamond count; onExchangeAck only clears waiting.
	 */
	private void sendDiamondExchange(int count)
	{
		try
		{
			buffer.reset();
			dataStream.writeInt(count);
			network.enqueue((byte)55, buffer.toByteArray());
			game.setWaiting(true);
			buffer.reset();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void onExchangeAck(DataInputStream in)
	{
		game.setWaiting(false);
	}

	/**
	 * Message 47 with the player id.
	 */
	private void sendInfoRequest(int id)
	{
		try
		{
			buffer.reset();
			dataStream.writeInt(id);
			network.enqueue((byte)47, buffer.toByteArray());
			game.setWaiting(true);
			buffer.reset();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * The text is shown only on screens 152 and 222; on any other screen it is read and dropped.
	 */
	public void onInfoReceived(DataInputStream in)
	{
		try
		{
			String text = in.readUTF();
			switch (flags)
			{
			case 152:
			case 222:
				labels = UiRenderer.wrapText(text, 200);
				speed = labels.length;
				break;
			default:
				break;
			}
			game.setWaiting(false);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void sendStatAllocation(short[] stats)
	{
		try
		{
			buffer.reset();
			// Sends only the points added to each attribute
			for (byte i = 0; i < stats.length; i++)
			{
				// Draft values 12 and 10 against current values 10 and 10 send bytes 2 and 0.
				dataStream.writeByte(stats[i] - game.attributeValues[i]);
			}
			network.enqueue((byte)42, buffer.toByteArray());
			game.setWaiting(true);
			buffer.reset();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void onStatsAck(DataInputStream in)
	{
		game.setWaiting(false);
	}

	/**
	 * Message 72 with the switch mask from screen 261.
	 */
	private void sendChannelSwitches(byte mask)
	{
		try
		{
			buffer.reset();
			dataStream.writeByte(mask);
			network.enqueue((byte)72, buffer.toByteArray());
			game.setWaiting(true);
			buffer.reset();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void onChannelSwitchesAck(DataInputStream in)
	{
		game.setWaiting(false);
	}

	/**
	 * Message 46; direction 1 asks for the batch before firstPage and 0 for the batch after
	 * endPage.
	 */
	private void sendNearbyPageRequest(byte direction)
	{
		try
		{
			buffer.reset();
			dataStream.writeByte(direction);
			network.enqueue((byte)46, buffer.toByteArray());
			game.setWaiting(true);
			buffer.reset();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void onNearbyPageAck(DataInputStream in)
	{
		game.setWaiting(false);
	}

	/**
	 * Message 35 with the city id; onCityInfoReceived queues the answer as a game message.
	 */
	private void sendCityInfoRequest(short city)
	{
		try
		{
			buffer.reset();
			dataStream.writeShort(city);
			network.enqueue((byte)35, buffer.toByteArray());
			game.setWaiting(true);
			buffer.reset();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void onCityInfoReceived(DataInputStream in)
	{
		try
		{
			game.messages.addElement(in.readUTF());
			game.setWaiting(false);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Message 75 with the board list page in posX, written as a single byte.
	 */
	private void sendBoardListRequest()
	{
		try
		{
			buffer.reset();
			dataStream.writeByte(posX);
			network.enqueue((byte)75, buffer.toByteArray());
			game.setWaiting(true);
			buffer.reset();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the page, the total number of boards (turned into a page count) and the boards of this
	 * page; with no boards posX and posY are still overwritten but the screen stays.
	 */
	public void onBoardsReceived(DataInputStream in)
	{
		try
		{
			posX = in.readByte();
			posY = UiRenderer.pageCount(in.readByte());
			byte count = in.readByte();
			if (count > 0)
			{
				forums = new ForumBoard[count];
				for (byte i = 0; i < count; i++)
				{
					forums[i] = new ForumBoard(this);
					forums[i].boardId = in.readInt();
					forums[i].text = in.readUTF();
				}
				setScreen((short)3);
			}
			game.setWaiting(false);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Message 76: board id of currentForum and the page in posX.
	 */
	private void sendThreadListRequest()
	{
		try
		{
			buffer.reset();
			dataStream.writeInt(currentForum.boardId);
			dataStream.writeByte(posX);
			network.enqueue((byte)76, buffer.toByteArray());
			game.setWaiting(true);
			buffer.reset();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Threads reuse ForumBoard: boardId stays the open board, threadId is the thread and text
	 * its title. The last page count is kept in maxPage so the thread view can restore it.
	 */
	public void onThreadsReceived(DataInputStream in)
	{
		try
		{
			posX = in.readByte();
			maxPage = UiRenderer.pageCount(in.readShort());
			byte count = in.readByte();
			if (count > 0)
			{
				forums = new ForumBoard[count];
				for (byte i = 0; i < count; i++)
				{
					forums[i] = new ForumBoard(this);
					forums[i].boardId = currentForum.boardId;
					forums[i].threadId = in.readInt();
					forums[i].text = in.readUTF();
				}
				posY = maxPage;
				setScreen((short)31);
			}
			game.setWaiting(false);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void sendReplyListRequest(int order)
	{
		try
		{
			// replyOrder is stored first so paging on screen 34 repeats the same order. Message 77
			// carries thread id, order and page.
			replyOrder = (byte)order;
			buffer.reset();
			dataStream.writeInt(currentForum.threadId);
			dataStream.writeByte(replyOrder);
			dataStream.writeByte(posX);
			network.enqueue((byte)77, buffer.toByteArray());
			game.setWaiting(true);
			buffer.reset();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Same layout as onThreadsReceived; each reply's id goes into threadId, which selecting on
	 * screen 34 copies to currentThreadId.
	 */
	public void onRepliesReceived(DataInputStream in)
	{
		try
		{
			posX = in.readByte();
			maxPage = UiRenderer.pageCount(in.readShort());
			byte count = in.readByte();
			if (count > 0)
			{
				forums = new ForumBoard[count];
				for (byte i = 0; i < count; i++)
				{
					forums[i] = new ForumBoard(this);
					forums[i].boardId = currentForum.boardId;
					forums[i].threadId = in.readInt();
					forums[i].text = in.readUTF();
				}
				posY = maxPage;
				setScreen((short)34);
			}
			game.setWaiting(false);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Message 78: board id, currentThreadId and the content page in posX.
	 */
	private void sendPostRequest()
	{
		try
		{
			buffer.reset();
			dataStream.writeInt(currentForum.boardId);
			System.out.println("ForumsId : " + currentForum.boardId + " / " + currentForum.threadId);
			dataStream.writeInt(currentThreadId);
			dataStream.writeByte(posX);
			network.enqueue((byte)78, buffer.toByteArray());
			game.setWaiting(true);
			buffer.reset();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Unlike the list replies, the second byte is already a page count. Thread content (from 32 or
	 * 33) shows as 33 and reply content (from 34 or 35) as 35, so back knows which list to
	 * restore.
	 */
	public void onPostPageReceived(DataInputStream in)
	{
		try
		{
			posX = in.readByte();
			posY = in.readByte();
			labels = UiRenderer.wrapText(in.readUTF(), 200);
			switch (flags)
			{
			case 32:
			case 33:
				setScreen((short)33);
				break;
			case 34:
			case 35:
				setScreen((short)35);
				break;
			default:
				break;
			}
			game.setWaiting(false);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Message 79: an empty title replies to currentForum.threadId, any other title is sent with
	 * thread id 0; the content is written before the title.
	 */
	public void sendPostReply(String title, String content)
	{
		try
		{
			buffer.reset();
			dataStream.writeInt(currentForum.boardId);
			// A reply without a title belongs to the current thread
			if (title.equals(""))
			{
				dataStream.writeInt(currentForum.threadId);
			}
			else
			{
				dataStream.writeInt(0);
			}
			dataStream.writeUTF(content);
			dataStream.writeUTF(title);
			network.enqueue((byte)79, buffer.toByteArray());
			game.setWaiting(true);
			buffer.reset();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Only clears waiting; the shop page is not reloaded here.
	 */
	public void onPurchaseAck(DataInputStream in)
	{
		game.setWaiting(false);
	}

	/**
	 * Message 10 with card number, password and card type; only a 17-character number with an
	 * 18-character password is sent, anything else queues an error message.
	 */
	public void sendRecharge(String cardNumber, String password, byte cardType)
	{
		if ((cardNumber.length() == 17) && (password.length() == 18))
		{
			try
			{
				buffer.reset();
				dataStream.writeUTF(cardNumber);
				dataStream.writeUTF(password);
				dataStream.writeByte(cardType);
				network.enqueue((byte)10, buffer.toByteArray());
				game.setWaiting(true);
				buffer.reset();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		else
		{
			game.messages.addElement("卡号或者密码不正确!");
		}
	}

	/**
	 * A status byte of 0 reports success; any other status is followed by a text from the server,
	 * which is queued as the message.
	 */
	public void onRechargeResult(DataInputStream in)
	{
		try
		{
			if (in.readByte() == 0)
			{
				game.messages.addElement("冲值成功");
			}
			else
			{
				game.messages.addElement(in.readUTF());
			}
			game.setWaiting(false);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
