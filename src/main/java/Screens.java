/*
 * Static screen handlers and helpers that work on shared static fields of GameEngine and on form
 * widgets addressed as (form, widget) through SoundRegistry. Most handlers take an event code and
 * a key and branch on the event. On open, many of them set widget text, flags and frames and raise
 * the busy and wait counters; on close they lower the counters again, so opens and closes must
 * pair. Picks from the category lists go through hasPositive or tryConsume and then
 * PetRegistry.enterScene, while placeSelectedPet, confirmPetSelection, confirmPetTransfer and
 * equipSelectedItem edit the tree of TreeNode records. Pet stage and progress are mirrored into
 * GameEngine.scenes as {id, stage, progress} byte records, which initPetRecords builds,
 * savePetStatus and loadPetStatus store, and placeSelectedPet reads back. Stage promotions queue
 * rows in pendingRects for pollEventQueue, and within these methods every view move goes through
 * setViewportOffset.
 */
import javax.microedition.lcdui.Graphics;

public final class Screens {
/**
 * Maps the list cursor selectedSlot to an entry of spikeLayer, five entries per row held in
 * columns 5 to 9; slot 7 gives row 1, column 7. handleResultsScreen reads column 0 of these rows
 * as a name string and column 4 as a reward, so the item columns must start at 5.
 */
static int getSelectedCategory3Item() {
int row = GameEngine.selectedSlot / 5;
int column = 5 + GameEngine.selectedSlot % 5;
return GameEngine.spikeLayer[row][column];
}
/**
 * Same five-per-row mapping as getSelectedCategory3Item, over coinLayer; slot 12 gives row 2,
 * column 7.
 */
static int getSelectedCategory4Item() {
int row = GameEngine.selectedSlot / 5;
int column = 5 + GameEngine.selectedSlot % 5;
return GameEngine.coinLayer[row][column];
}
/**
 * handleBonusScreen calls this to leave once its 4000 ms timer runs out or the cursor row leaves
 * 1; id 34 goes to applyKeyStateDetailed with false, the form the close events here use.
 */
static void openHomeScreen() {
GameEngine.applyKeyStateDetailed(34, false, false, 0);
}
// Screen handlers take an event code: 0 opens, 1 closes, 2 updates, 4 paints, 5 handles a key.
public static void handleSetupScreen(int event, int key) {
// Builds the offer list on form 14 from four rows of seven widgets starting at 2, 9, 16 and 23. In
// each row the widgets at +1 and +4 take frames, +2 a name string, +3 the price, +5 a flag, and +6
// the label whose id is also the key the row sends. Everything below depends on statusText, so it
// must be set before the screen opens.
if (event == 0) {
PetRegistry.registerSecondaryKeys();
ScreenController.setLocked(14, true);
ScreenController.setHighlight(14);
// Each label is read for the current statusText; a label that is empty or a single space later
// removes its whole row.
GameEngine.titleText = GameEngine.getPlatformString(1, GameEngine.statusText);
GameEngine.subtitleText = GameEngine.getPlatformString(2, GameEngine.statusText);
GameEngine.hintText = GameEngine.getPlatformString(3, GameEngine.statusText);
GameEngine.footerText = GameEngine.getPlatformString(4, GameEngine.statusText);
SoundRegistry.restoreLevel(14);
// Compares string references, not contents, so statusText must be the same interned "Coin"
// literal or the branch goes to the other currency.
if (GameEngine.statusText == "Coin") {
SoundRegistry.setCellText(14, 4, GameEngine.getString(566));
SoundRegistry.setCellText(14, 11, GameEngine.getString(567));
SoundRegistry.setCellText(14, 18, GameEngine.getString(568));
SoundRegistry.setCellText(14, 25, GameEngine.getString(569));
}
else {
SoundRegistry.setCellText(14, 4, GameEngine.getString(719));
SoundRegistry.setCellText(14, 11, GameEngine.getString(720));
SoundRegistry.setCellText(14, 18, GameEngine.getString(721));
SoundRegistry.setCellText(14, 25, GameEngine.getString(722));
}
// Coin prices sit in textLayout rows 0 to 3 and the others in rows 4 to 7, one row per offer, with
// the amount in column 0; the same reference comparison as above picks the block.
int priceRow = GameEngine.statusText == "Coin" ? 0 : 4;
// hudStrings is shared scratch space: each amount is written to slot 0 and consumed by
// fillTemplate before the next write, so these steps cannot be merged or reordered.
GameEngine.hudStrings[0] = "" + GameEngine.textLayout[priceRow][0];
String price1 = SoundRegistry.fillTemplate("%", GameEngine.hudStrings, '%');
GameEngine.hudStrings[0] = "" + GameEngine.textLayout[priceRow + 1][0];
String price2 = SoundRegistry.fillTemplate("%", GameEngine.hudStrings, '%');
GameEngine.hudStrings[0] = "" + GameEngine.textLayout[priceRow + 2][0];
String price3 = SoundRegistry.fillTemplate("%", GameEngine.hudStrings, '%');
GameEngine.hudStrings[0] = "" + GameEngine.textLayout[priceRow + 3][0];
String price4 = SoundRegistry.fillTemplate("%", GameEngine.hudStrings, '%');
SoundRegistry.setCellText(14, 5, price1);
SoundRegistry.setCellText(14, 12, price2);
SoundRegistry.setCellText(14, 19, price3);
SoundRegistry.setCellText(14, 26, price4);
SoundRegistry.setCellText(14, 8, GameEngine.titleText);
SoundRegistry.setCellText(14, 15, GameEngine.subtitleText);
SoundRegistry.setCellText(14, 22, GameEngine.hintText);
SoundRegistry.setCellText(14, 29, GameEngine.footerText);
SoundRegistry.setCellFlag(14, 7, false);
SoundRegistry.setCellFlag(14, 14, false);
SoundRegistry.setCellFlag(14, 21, false);
SoundRegistry.setCellFlag(14, 28, false);
if (GameEngine.statusText == "Coin") {
// The +1 frame differs per row, while the +4 frame is 0 for every Coin row and 2 for every other
// row, the same 0 and 2 split that handleFightScreen uses for its tier icons.
SoundRegistry.setCellFrame(14, 3, 14);
SoundRegistry.setCellFrame(14, 10, 15);
SoundRegistry.setCellFrame(14, 17, 61);
SoundRegistry.setCellFrame(14, 24, 62);
SoundRegistry.setCellFrame(14, 6, 0);
SoundRegistry.setCellFrame(14, 13, 0);
SoundRegistry.setCellFrame(14, 20, 0);
SoundRegistry.setCellFrame(14, 27, 0);
}
else {
SoundRegistry.setCellFrame(14, 3, 16);
SoundRegistry.setCellFrame(14, 10, 17);
SoundRegistry.setCellFrame(14, 17, 63);
SoundRegistry.setCellFrame(14, 24, 64);
SoundRegistry.setCellFrame(14, 6, 2);
SoundRegistry.setCellFrame(14, 13, 2);
SoundRegistry.setCellFrame(14, 20, 2);
SoundRegistry.setCellFrame(14, 27, 2);
}
// routeIndex counts the rows that stay visible, and routeColor records the first widget of each in
// order. With title and hint filled and subtitle and footer blank, routeColor starts {2, 16} and
// routeIndex ends at 2.
GameEngine.routeIndex = 0;
if (!SoundRegistry.isEmpty(GameEngine.titleText) && !GameEngine.titleText.equals(" ")) {
GameEngine.routeColor[GameEngine.routeIndex] = 2;
GameEngine.routeIndex++;
}
else {
// A blank label switches off the row's widgets. That hides the row and also keeps it out of
// formList below, since formList tests isActive on the row's first widget.
SoundRegistry.setActive(14, 2, false);
SoundRegistry.setCellEnabledOn(14, 8, false);
SoundRegistry.setActive(14, 3, false);
SoundRegistry.setActive(14, 6, false);
SoundRegistry.setCellFlag(14, 4, false);
SoundRegistry.setCellFlag(14, 5, false);
SoundRegistry.setCellFlag(14, 7, false);
}
if (!SoundRegistry.isEmpty(GameEngine.subtitleText) && !GameEngine.subtitleText.equals(" ")) {
GameEngine.routeColor[GameEngine.routeIndex] = 9;
GameEngine.routeIndex++;
}
else {
SoundRegistry.setActive(14, 9, false);
SoundRegistry.setCellEnabledOn(14, 15, false);
SoundRegistry.setActive(14, 10, false);
SoundRegistry.setActive(14, 13, false);
SoundRegistry.setCellFlag(14, 11, false);
SoundRegistry.setCellFlag(14, 12, false);
SoundRegistry.setCellFlag(14, 14, false);
}
if (!SoundRegistry.isEmpty(GameEngine.hintText) && !GameEngine.hintText.equals(" ")) {
GameEngine.routeColor[GameEngine.routeIndex] = 16;
GameEngine.routeIndex++;
}
else {
SoundRegistry.setActive(14, 16, false);
SoundRegistry.setCellEnabledOn(14, 22, false);
SoundRegistry.setActive(14, 17, false);
SoundRegistry.setActive(14, 20, false);
SoundRegistry.setCellFlag(14, 18, false);
SoundRegistry.setCellFlag(14, 19, false);
SoundRegistry.setCellFlag(14, 21, false);
}
if (!SoundRegistry.isEmpty(GameEngine.footerText) && !GameEngine.footerText.equals(" ")) {
GameEngine.routeColor[GameEngine.routeIndex] = 23;
GameEngine.routeIndex++;
}
else {
SoundRegistry.setActive(14, 23, false);
SoundRegistry.setCellEnabledOn(14, 29, false);
SoundRegistry.setActive(14, 24, false);
SoundRegistry.setActive(14, 27, false);
SoundRegistry.setCellFlag(14, 25, false);
SoundRegistry.setCellFlag(14, 26, false);
SoundRegistry.setCellFlag(14, 28, false);
}
// Must run after the four checks, because it places only the routeIndex rows listed in routeColor.
layoutSelectionRows();
// formList holds the key of every visible row in screen order plus 30 at the end, so it needs
// routeIndex + 1 slots; with the example above it becomes {8, 22, 30}. handleNameScreen later
// indexes it by formCount.
GameEngine.formList = new int[GameEngine.routeIndex + 1];
int count = 0;
if (SoundRegistry.isActive(14, 2)) {
// Same as formList[count++] = 8, written through a local alias.
int[] order = GameEngine.formList;
count++;
order[0] = 8;
}
if (SoundRegistry.isActive(14, 9))
GameEngine.formList[count++] = 15;
if (SoundRegistry.isActive(14, 16))
GameEngine.formList[count++] = 22;
if (SoundRegistry.isActive(14, 23))
GameEngine.formList[count++] = 29;
GameEngine.formList[count] = 30;
}
// Key 1 sends event 1 for screen 14 through handleScreenEvent, so the close steps below run before
// resetFrameState.
if (event == 5) {
switch (key) {
case 1:
GameEngine.playSound(7, false);
GameEngine.handleScreenEvent(14, 1, 0);
GameEngine.resetFrameState();
// With keysDown[39] set, selection on form 59 returns to widget 19 alone, the first of the three
// tier buttons handleFightScreen draws; handleShopScreen does the same on close.
if (GameEngine.keysDown[39]) {
SoundRegistry.setCellSelected(59, 19, true);
SoundRegistry.setCellSelected(59, 22, false);
SoundRegistry.setCellSelected(59, 25, false);
}
break;
// Buttons 8, 15, 22 and 29 pick price rows 1 to 4 of statusText's currency: session state 6 sends
// textColor through GameState.send, and statusTimer is the row handlePendingIndex settles.
case 8:
GameEngine.textColor = 1;
GameEngine.statusTimer = 1;
break;
case 15:
GameEngine.textColor = 2;
GameEngine.statusTimer = 2;
break;
case 22:
GameEngine.textColor = 3;
GameEngine.statusTimer = 3;
break;
case 29:
GameEngine.textColor = 4;
GameEngine.statusTimer = 4;
break;
// The bottom entry, always last in formList, posts message code 18 with no text.
case 30:
GameEngine.addMessageCode(18, null, -1);
break;
default:
break;
}
}
// The previously chosen mode is switched off before formCount is switched on, so when both hold
// the same value it ends on.
if (event == 1) {
GameEngine.applyKeyStateDetailed(14, false, false, 0);
GameEngine.setScreenMode(GameEngine.previousForm, false, 0);
GameEngine.setScreenMode(GameEngine.formCount, true, 0);
}
}
/**
 * Fills form 25 for the exchange. exchangeRates rows are {cost, gain}: rows 0 and 1 spend stat 0
 * for stat 1 and rows 2 and 3 do the reverse, which is how tryPurchase applies them.
 */
static void updateCurrencyLabels() {
// Every value below flips on currencyMode. Mode 0 shows rows 0 and 1 with icon frame 2, offer
// icons 45 and 46 and name 69; any other mode shows rows 2 and 3 with frame 0, icons 43 and 44 and
// name 67.
int fromRow = GameEngine.currencyMode == 0 ? 0 : 2;
int toRow = GameEngine.currencyMode == 0 ? 1 : 3;
int currencyIcon = GameEngine.currencyMode == 0 ? 2 : 0;
int firstIcon = GameEngine.currencyMode == 0 ? 45 : 43;
int secondIcon = GameEngine.currencyMode == 0 ? 46 : 44;
String currencyName = GameEngine.getString(GameEngine.currencyMode == 0 ? 69 : 67);
// gainMode and costMode are always opposite, so the gain and the cost of one offer are labelled in
// different modes of buildLabel.
int gainMode = GameEngine.currencyMode == 0 ? 1 : 0;
int costMode = GameEngine.currencyMode == 0 ? 0 : 1;
String firstGain = SoundRegistry.buildLabel(GameEngine.exchangeRates[fromRow][1], gainMode);
String firstCost = SoundRegistry.buildLabel(GameEngine.exchangeRates[fromRow][0], costMode);
String secondGain = SoundRegistry.buildLabel(GameEngine.exchangeRates[toRow][1], gainMode);
String secondCost = SoundRegistry.buildLabel(GameEngine.exchangeRates[toRow][0], costMode);
// Widgets 5 and 8 show the balances of stats 0 and 1; tryPurchase calls this method again after
// each purchase so they stay current.
SoundRegistry.setCellText(25, 5, GameEngine.formatNumber(ScreenController.getStat(0), GameEngine.screenTimer, "\u00a0"));
SoundRegistry.setCellText(25, 8, GameEngine.formatNumber(ScreenController.getStat(1), GameEngine.screenTimer, "\u00a0"));
SoundRegistry.setCellFrame(25, 10, currencyIcon);
SoundRegistry.setCellText(25, 11, currencyName);
SoundRegistry.setCellText(25, 15, firstGain);
SoundRegistry.setCellFrame(25, 16, firstIcon);
SoundRegistry.setCellText(25, 17, firstCost);
SoundRegistry.setCellText(25, 19, secondGain);
SoundRegistry.setCellFrame(25, 20, secondIcon);
SoundRegistry.setCellText(25, 21, secondCost);
}
/**
 * True when the id in column 14 of the row equals the first entry of any of viewBounds rows 29 to
 * 32; handleAdoptScreen sends such entries to panel 39 instead of placing them normally.
 */
static boolean isSpecialItem(int index) {
boolean special = false;
short petId;
if ((petId = GameEngine.levelTiles[index][14]) == GameEngine.viewBounds[29][0]
|| petId == GameEngine.viewBounds[30][0] || petId == GameEngine.viewBounds[31][0]
|| petId == GameEngine.viewBounds[32][0])
special = true;
return special;
}
/**
 * Takes the item off the pet at the current area and slot (levelGems, eatenGems). Field 10 holds
 * the item id and -1 means none, so a pet without an item is left alone. The count moves from
 * PetRegistry back to GameEngine for category 4, the reverse of equipSelectedItem, and the actor's
 * alert is set to -1.
 */
static void unassignCurrentItem() {
TreeNode record;
if ((record = PetRegistry.findChildNode(GameEngine.levelGems, GameEngine.eatenGems, 0).children[0]).values[10] != -1) {
PetRegistry.decrementCount(4, record.values[10]);
GameEngine.incrementCount(4, record.values[10]);
record.values[10] = -1;
GameEngine.enemyList[record.values[2]].setAlert(-1);
}
}
/**
 * Zeroes the seven floating-text lifetimes. spawnFloatingText treats a lifetime of 0 or less as a
 * free slot, so this frees all of them, and updateActiveTimers stops moving them.
 */
static void resetMessageQueue() {
for (int i = 0; i < 7; i++)
GameEngine.sceneOffsets[i] = 0;
}
/**
 * Opening calls incrementBusyTimer and SoundRegistry.incrementTimer, and event 1 calls
 * decrementBusyTimer and SoundRegistry.incrementDecrement, so every open should be matched by one
 * close.
 */
public static void handleShopScreen(int event, int key) {
if (event == 0) {
ScreenController.setLocked(ScreenController.indexOfId(GameEngine.currentScreen), true);
ScreenController.setHighlight(ScreenController.indexOfId(GameEngine.currentScreen));
SoundRegistry.setCellText(17, 2, GameEngine.debugLabel);
GameEngine.playSound(6, false);
SoundRegistry.setCellEnabledOn(17, 4, true);
SoundRegistry.setCellSelected(17, 3, true);
incrementBusyTimer();
SoundRegistry.incrementTimer();
}
if (event == 1) {
decrementBusyTimer();
SoundRegistry.incrementDecrement();
}
if (event == 5) {
switch (key) {
// Key 3 only posts note 573 and returns, leaving the screen open.
case 3:
GameEngine.addTextNote(GameEngine.getString(573), 27);
return;
case 4:
GameEngine.playSound(7, false);
ScreenController.deselectById(GameEngine.currentScreen);
GameEngine.resetFrameState();
if (GameEngine.keysDown[39]) {
SoundRegistry.setCellSelected(59, 19, true);
SoundRegistry.setCellSelected(59, 22, false);
SoundRegistry.setCellSelected(59, 25, false);
}
break;
default:
break;
}
}
}
/**
 * The record name carries actionTree.values[1], so each value there keeps its own saved record.
 */
public static void savePetStatus() {
String recordName = "PETSTATUS" + GameEngine.actionTree.values[1];
byte[] header = GameEngine.getLoadBuffer();
// size is 1 for the count byte plus each record's length added twice, once on the outer line and
// once per byte in the inner loop. With the extra 4, the array is at least as long as what is
// written for a 4-byte header, and unwritten tail bytes stay 0.
int size = 1;
for (int i = 0; i < GameEngine.scenes.length; i++) {
size += GameEngine.scenes[i].length;
for (int j = 0; j < GameEngine.scenes[i].length; j++)
size++;
}
byte[] data = new byte[size + 4];
int offset = 0;
for (int i = 0; i < header.length; i++) {
GameEngine.writeByte(data, offset, header[i]);
offset++;
}
// Layout after the header is one count byte, then for each record a length byte followed by its
// bytes, the format loadPetStatus reads from byte 4 on. Both counts are cast to byte, so a value
// above 127 is stored as a negative byte.
GameEngine.writeByte(data, offset, (byte) GameEngine.scenes.length);
for (int i = 0; i < GameEngine.scenes.length; i++) {
// offset is advanced before each write because the count byte was written at the last position
// reached.
offset++;
GameEngine.writeByte(data, offset, (byte) GameEngine.scenes[i].length);
for (int j = 0; j < GameEngine.scenes[i].length; j++) {
offset++;
GameEngine.writeByte(data, offset, GameEngine.scenes[i][j]);
}
}
GameEngine.saveRecord(recordName, data);
}
/**
 * Draws the label layer in every cursor row except row 2.
 */
static void paintOverlay(Graphics graphics) {
if (GameEngine.cursorY != 2)
GameEngine.drawLabels(graphics, 0, 0);
}
/**
 * Pops the head of the queue that pushEvent fills. Row 0 is copied into a fresh array, the later
 * rows move down one place by reference, and spawnTimer, the queue length, drops by one. Callers
 * must check spawnTimer first: on an empty queue this still returns row 0 and leaves spawnTimer at
 * -1.
 */
static int[] pollEventQueue() {
int[] event;
(event = new int[4])[0] = GameEngine.pendingRects[0][0];
event[1] = GameEngine.pendingRects[0][1];
event[2] = GameEngine.pendingRects[0][2];
event[3] = GameEngine.pendingRects[0][3];
for (int i = 1; i < GameEngine.pendingRects.length; i++)
GameEngine.pendingRects[i - 1] = GameEngine.pendingRects[i];
GameEngine.spawnTimer--;
return event;
}
/**
 * Resets the EffectPool buffers and sets buffer 0 to 40. It then rebuilds the frame cache of each
 * loaded sprite except index 2 whose state PetRegistry allows. Several handlers call it just
 * before System.gc, so the freed caches can be collected.
 */
static void updateAllEntities() {
EffectPool.resetBuffers();
EffectPool.setBuffer(0, 40);
for (int i = 0; i < GameEngine.sprites.length; i++) {
if (GameEngine.sprites[i] != null && isNotPetIndex2(i) && PetRegistry.isAllowedState(i)) {
GameEngine.sprites[i].freeCache();
GameEngine.sprites[i].cacheFrames(0);
}
}
}
/**
 * Gives the item in cursorX to the pet at the current area and slot. An empty item field (-1)
 * takes it directly. Otherwise the old item's count first returns from PetRegistry to GameEngine,
 * as in unassignCurrentItem, before the new id is stored.
 */
static void equipSelectedItem() {
int itemId = GameEngine.cursorX;
GameEngine.creatureShow = false;
PetRegistry.incrementAndAction(4, itemId);
TreeNode node;
if ((node = PetRegistry.findChildNode(GameEngine.levelGems, GameEngine.eatenGems, 0)).children[0].values[10] == -1) {
node.children[0].values[10] = itemId;
GameEngine.playSound(11, false);
}
else {
GameEngine.playSound(11, false);
PetRegistry.decrementCount(4, node.children[0].values[10]);
GameEngine.incrementCount(4, node.children[0].values[10]);
node.children[0].values[10] = itemId;
}
PetRegistry.updateCameraFocus();
// The actor learns the new item id after the count and camera updates, and finishTurn runs last.
GameEngine.enemyList[node.children[0].values[2]].setAlert(node.children[0].values[10]);
PetRegistry.finishTurn();
}
/**
 * Builds one record per levelTiles row except the last, each {id, stage, progress} = {i + 1, 0,
 * 0}; five rows give ids 1 to 4. loadPetStatus falls back to this when no saved record is read.
 */
public static void initPetRecords() {
GameEngine.scenes = new byte[GameEngine.levelTiles.length - 1][];
for (int i = 0; i < GameEngine.scenes.length; i++) {
GameEngine.scenes[i] = new byte[3];
GameEngine.scenes[i][0] = (byte) (i + 1);
GameEngine.scenes[i][1] = 0;
GameEngine.scenes[i][2] = 0;
}
}
/**
 * The rect is {left, top, right, bottom} in world units, tested against a 240x320 view at
 * cameraX/cameraY. Touching edges count as inside.
 */
static boolean isInsideViewport(int[] rect) {
if (rect == null)
return false;
// With cameraOffsetX 100, a rect with left 340 passes this test and one with left 341 fails; a
// rect whose right is exactly 100 still counts as inside.
if (rect[0] > GameEngine.cameraOffsetX + 240)
return false;
if (rect[1] > GameEngine.cameraOffsetY + 320)
return false;
if (rect[2] < GameEngine.cameraOffsetX)
return false;
if (rect[3] < GameEngine.cameraOffsetY)
return false;
return true;
}
/**
 * Fills form 41 for the task in selectedTask. Opening calls incrementBusyTimer,
 * SoundRegistry.incrementTimer and incrementWaitTimer, and event 1 calls decrementBusyTimer,
 * SoundRegistry.incrementDecrement and decrementWaitTimer.
 */
public static void handleTaskScreen(int event, int key) {
if (event == 0) {
ScreenController.setLocked(ScreenController.indexOfId(GameEngine.currentScreen), true);
ScreenController.setHighlight(ScreenController.indexOfId(GameEngine.currentScreen));
incrementBusyTimer();
SoundRegistry.incrementTimer();
incrementWaitTimer();
// updateUnits runs only when evaluateCondition(selectedTask, 1) holds.
if (ScreenController.evaluateCondition(GameEngine.selectedTask, 1)) {
ScreenController.updateUnits();
}
SoundRegistry.restoreLevel(41);
SoundRegistry.setCellFlag(41, 7, true);
SoundRegistry.setCellFlag(41, 8, true);
SoundRegistry.setActive(41, 13, false);
SoundRegistry.setCellFlag(41, 16, false);
SoundRegistry.setCellFlag(41, 14, true);
SoundRegistry.setCellFlag(41, 15, true);
SoundRegistry.setActive(41, 12, true);
SoundRegistry.setCellEnabledOn(41, 10, true);
SoundRegistry.setCellFrame(41, 5, GameEngine.beatStates[GameEngine.selectedTask][1][7]);
SoundRegistry.setActive(41, 5, true);
SoundRegistry.setActive(41, 4, true);
SoundRegistry.setCellText(41, 7, GameEngine.getString(GameEngine.unitStates[GameEngine.selectedTask][7]));
// The price widget shows getTaskPrice, the same amount key 10 charges through tryBuy in
// handleMenuAction.
SoundRegistry.setCellText(41, 14, "" + getTaskPrice(GameEngine.selectedTask));
SoundRegistry.setCellText(41, 19, "" + GameEngine.getString(GameEngine.unitStates[GameEngine.selectedTask][6]));
SoundRegistry.setCellText(41, 20, "" + GameEngine.getString(GameEngine.unitStates[GameEngine.selectedTask][8]));
// beatStates[task][1][3] selects how the goal text in widget 8 is built. Value 0 shows fields 6
// and 5 through template 587, value 1 shows fields 9 and 12, and values 2 and 3 sum fields 9 to 11
// and add a count from field 12. Any other value leaves widget 8 untouched here.
switch (GameEngine.beatStates[GameEngine.selectedTask][1][3]) {
case 0: {
String template = GameEngine.getString(587);
GameEngine.hudStrings[0] = GameEngine.formatNumber(GameEngine.beatStates[GameEngine.selectedTask][1][6], GameEngine.screenTimer, "\u00a0");
GameEngine.hudStrings[1] = GameEngine.formatNumber(GameEngine.beatStates[GameEngine.selectedTask][1][5], GameEngine.screenTimer, "\u00a0");
SoundRegistry.setCellText(41, 8, SoundRegistry.fillTemplate(template, GameEngine.hudStrings, '%'));
break;
}
case 1: {
String template = GameEngine.getString(587);
GameEngine.hudStrings[0] = GameEngine.formatNumber(GameEngine.beatStates[GameEngine.selectedTask][1][9], GameEngine.screenTimer, "\u00a0");
GameEngine.hudStrings[1] = GameEngine.formatNumber(GameEngine.beatStates[GameEngine.selectedTask][1][12], GameEngine.screenTimer, "\u00a0");
SoundRegistry.setCellText(41, 8, SoundRegistry.fillTemplate(template, GameEngine.hudStrings, '%'));
break;
}
case 2: {
// Case 2 fills template 310 in two passes: the total goes in at '%' first and the count text at
// '#' second, so the template must carry both markers. With fields 9 to 11 at 3, 4 and 5, the
// total is 12.
int total = GameEngine.beatStates[GameEngine.selectedTask][1][9] + GameEngine.beatStates[GameEngine.selectedTask][1][10] + GameEngine.beatStates[GameEngine.selectedTask][1][11];
String template = GameEngine.getString(310);
GameEngine.hudStrings[0] = "" + GameEngine.formatNumber(total, GameEngine.screenTimer, "\u00a0");
String withTotal = SoundRegistry.fillTemplate(template, GameEngine.hudStrings, '%');
String countText;
// A count of exactly 1 takes string 120 and any other count takes string 456, lowercased and
// placed after the number.
if (GameEngine.beatStates[GameEngine.selectedTask][1][12] != 1) {
countText = GameEngine.beatStates[GameEngine.selectedTask][1][12] + " " + GameEngine.getString(456).toLowerCase();
}
else {
countText = GameEngine.beatStates[GameEngine.selectedTask][1][12] + " " + GameEngine.getString(120).toLowerCase();
}
GameEngine.hudStrings[0] = countText;
SoundRegistry.setCellText(41, 8, SoundRegistry.fillTemplate(withTotal, GameEngine.hudStrings, '#'));
break;
}
case 3: {
int total = GameEngine.beatStates[GameEngine.selectedTask][1][9] + GameEngine.beatStates[GameEngine.selectedTask][1][10] + GameEngine.beatStates[GameEngine.selectedTask][1][11];
// Case 3 nests templates: the total goes into 590 at 'X', that result goes into 309 at '%', and
// the count text goes into the result at '#'. The count uses strings 119 and 457 the same way case
// 2 uses its pair.
String percentTemplate = GameEngine.getString(590);
GameEngine.hudStrings[0] = "" + total;
String percentText = SoundRegistry.fillTemplate(percentTemplate, GameEngine.hudStrings, 'X');
String template = GameEngine.getString(309);
GameEngine.hudStrings[0] = percentText;
String withPercent = SoundRegistry.fillTemplate(template, GameEngine.hudStrings, '%');
String countText;
if (GameEngine.beatStates[GameEngine.selectedTask][1][12] != 1) {
countText = GameEngine.beatStates[GameEngine.selectedTask][1][12] + " " + GameEngine.getString(457).toLowerCase();
}
else {
countText = GameEngine.beatStates[GameEngine.selectedTask][1][12] + " " + GameEngine.getString(119).toLowerCase();
}
GameEngine.hudStrings[0] = countText;
SoundRegistry.setCellText(41, 8, SoundRegistry.fillTemplate(withPercent, GameEngine.hudStrings, '#'));
break;
}
default:
break;
}
// Panel 48 is hidden each time this screen opens; key 11 in handleMenuAction also hides it when
// keysDown[48] is set.
GameEngine.applyKeyState(48, false, false);
GameEngine.soundDirty = true;
}
if (event == 1) {
decrementBusyTimer();
SoundRegistry.incrementDecrement();
decrementWaitTimer();
}
// On paint, soundDirty stays set while keysDown[5] holds or mapHeight counts down. Each paint
// lowers mapHeight by one, so the value 1 that key 6 sets in handleMenuAction keeps two more
// paints dirty.
if (event == 4 && (GameEngine.keysDown[5] || GameEngine.mapHeight > -1)) {
GameEngine.soundDirty = true;
if (GameEngine.mapHeight > -1) {
GameEngine.mapHeight--;
}
}
if (event == 3) {
GameEngine.updateSlotTimer(GameEngine.currentScreen, GameEngine.frameCount);
}
// Keys go to handleMenuAction, which may open other panels before returning.
if (event == 5) {
handleMenuAction(key);
}
}
/**
 * Info card on form 62 for the entry infoCategory and infoItem, which enterFightScreen sets;
 * fields 8 and 9 of the entry give the icon and frame, and field 0 gives the name.
 */
public static void handleStatsScreen(int event, int key) {
if (event == 0) {
ScreenController.setLocked(ScreenController.indexOfId(GameEngine.currentScreen), true);
SoundRegistry.setCellFlag(71, 17, false);
short icon = PetRegistry.getEntryField(GameEngine.infoCategory, GameEngine.infoItem, 8);
short frame = PetRegistry.getEntryField(GameEngine.infoCategory, GameEngine.infoItem, 9);
short nameId = PetRegistry.getEntryField(GameEngine.infoCategory, GameEngine.infoItem, 0);
SoundRegistry.setCellValue(62, 1, 5, icon);
SoundRegistry.setCellValue(62, 1, 6, frame);
SoundRegistry.setCellText(62, 7, GameEngine.getString(nameId));
// Each category shows a different set of value widgets. Category 0 hides them all; 1 shows field
// 15 and a time from field 16; 2 shows field 14 only; 3 shows field 14 and field 15 as a negative
// percent; 4 hides them but still writes field 14. Column 2 of widget 1's layout entry becomes 122
// when the values are hidden and 80 when some are shown.
switch (GameEngine.infoCategory) {
case 0:
SoundRegistry.setActive(62, 4, false);
SoundRegistry.setActive(62, 5, false);
SoundRegistry.setActive(62, 3, false);
SoundRegistry.setActive(62, 2, false);
SoundRegistry.setCellFlag(62, 8, false);
SoundRegistry.setCellFlag(62, 9, false);
GameEngine.animFrames[62][1][2] = 122;
break;
case 1: {
SoundRegistry.setCellValue(62, 4, 6, 0);
SoundRegistry.setActive(62, 4, true);
SoundRegistry.setActive(62, 5, true);
SoundRegistry.setActive(62, 3, true);
SoundRegistry.setActive(62, 2, true);
SoundRegistry.setCellFlag(62, 8, true);
SoundRegistry.setCellFlag(62, 9, true);
GameEngine.animFrames[62][1][2] = 80;
short value = PetRegistry.getEntryField(GameEngine.infoCategory, GameEngine.infoItem, 15);
short seconds;
// Negative seconds are treated as 0; formatTime receives milliseconds, so 90 seconds goes in as
// 90000.
if ((seconds = PetRegistry.getEntryField(GameEngine.infoCategory, GameEngine.infoItem, 16)) < 0) {
seconds = 0;
}
SoundRegistry.setCellText(62, 8, "" + value);
SoundRegistry.setCellText(62, 9, "" + SoundRegistry.formatTime(seconds * 1000));
break;
}
case 2: {
SoundRegistry.setCellValue(62, 4, 6, 0);
SoundRegistry.setActive(62, 4, true);
SoundRegistry.setActive(62, 5, false);
SoundRegistry.setActive(62, 3, false);
SoundRegistry.setActive(62, 2, true);
SoundRegistry.setCellFlag(62, 8, true);
SoundRegistry.setCellFlag(62, 9, false);
GameEngine.animFrames[62][1][2] = 80;
short value = PetRegistry.getEntryField(GameEngine.infoCategory, GameEngine.infoItem, 14);
SoundRegistry.setCellText(62, 8, "" + value);
break;
}
case 3: {
SoundRegistry.setCellValue(62, 4, 6, 3);
SoundRegistry.setActive(62, 4, true);
SoundRegistry.setActive(62, 5, true);
SoundRegistry.setActive(62, 3, true);
SoundRegistry.setActive(62, 2, true);
SoundRegistry.setCellFlag(62, 8, true);
SoundRegistry.setCellFlag(62, 9, true);
GameEngine.animFrames[62][1][2] = 80;
short value = PetRegistry.getEntryField(GameEngine.infoCategory, GameEngine.infoItem, 14);
short percent = PetRegistry.getEntryField(GameEngine.infoCategory, GameEngine.infoItem, 15);
SoundRegistry.setCellText(62, 8, "" + value);
String percentValue = GameEngine.formatNumber(percent, GameEngine.screenTimer, "\u00a0");
String template = GameEngine.getString(590);
GameEngine.hudStrings[0] = percentValue;
String percentText = SoundRegistry.fillTemplate(template, GameEngine.hudStrings, 'X');
// Field 15 goes through template 590 at 'X' and gets a leading minus.
SoundRegistry.setCellText(62, 9, "-" + percentText);
break;
}
case 4: {
SoundRegistry.setCellValue(62, 4, 6, 0);
SoundRegistry.setActive(62, 4, false);
SoundRegistry.setActive(62, 5, false);
SoundRegistry.setActive(62, 3, false);
SoundRegistry.setActive(62, 2, false);
SoundRegistry.setCellFlag(62, 8, false);
SoundRegistry.setCellFlag(62, 9, false);
GameEngine.animFrames[62][1][2] = 122;
short value = PetRegistry.getEntryField(GameEngine.infoCategory, GameEngine.infoItem, 14);
SoundRegistry.setCellText(62, 8, "" + value);
break;
}
default:
break;
}
// playerState serves as a millisecond delay: event 2 adds frameCount until it reaches 1000, after
// which widget 6 blinks on bit 0x200 of the clock, switching every 512 ms. The unlock, food,
// results, minigame and summary screens use the same pattern.
GameEngine.playerState = 0;
}
if (event == 2) {
if (GameEngine.playerState >= 1000)
SoundRegistry.setCellFlag(62, 6, (System.currentTimeMillis() & 0x200L) != 0L);
else
GameEngine.playerState += GameEngine.frameCount;
}
// Closes on key 10 or, whatever the key, when formState is 11 or 5, the two confirm states the
// handlers here check. formState returns to -1 so the same press is not handled twice.
if (event == 5 && (key == 10 || GameEngine.formState == 11 || GameEngine.formState == 5)) {
ScreenController.deselectById(GameEngine.currentScreen);
GameEngine.playSound(6, false);
GameEngine.formState = -1;
GameEngine.hurdleStepTimer = -1;
GameEngine.infoMode = false;
SoundRegistry.setCellEnabledOn(71, 0, true);
}
// Undoes the open: flag 17 on form 71 returns to true, and id 29, which enterFightScreen passes
// with true, is passed with false.
if (event == 1) {
SoundRegistry.setCellFlag(71, 17, true);
GameEngine.applyKeyStateDetailed(29, false, false, 0);
}
}
/**
 * Creates the two sprites for the pet at the area and slot, placed at findLocation(area, slot, 3).
 * Pet field 8 decides their kind: 0 uses sprite 6 and pickup mode 0, and any other value uses
 * sprite 29 and mode 3. They are stored on the actor whose index is pet field 2.
 */
static void updatePetSprites(int area, int slot) {
TreeNode node = PetRegistry.findChildNode(area, slot, 0);
int[] position = GameEngine.findLocation(area, slot, 3, null);
if (node.children[0].values[8] == 0) {
GameEngine.enemyList[node.children[0].values[2]].headPart = Actor.spawnSprite(position[0], position[1], 0, 4, 6, true, 0, 0, true, false, -1);
GameEngine.enemyList[node.children[0].values[2]].tailPart = Actor.spawnPickup(position[0], position[1], 0, area, slot, node.children[0].values[1]);
return;
}
GameEngine.enemyList[node.children[0].values[2]].headPart = Actor.spawnSprite(position[0], position[1], 0, 4, 29, true, 0, 0, true, false, -1);
GameEngine.enemyList[node.children[0].values[2]].tailPart = Actor.spawnPickup(position[0], position[1], 3, area, slot, node.children[0].values[1]);
}
/**
 * Code entry on form 19. moveTimer counts the digits typed so far into routeIndices, whose length
 * is the full code length.
 */
public static void handleCodeEntryScreen(int event, int key) {
if (event == 0) {
ScreenController.setLocked(16, true);
ScreenController.setHighlight(16);
GameEngine.moveTimer = 0;
int currency;
// The currency comes from the message text. An empty text falls back to statusText, compared by
// reference against "Coin" as in handleSetupScreen; "Cash" picks 1, and any other text picks 0.
if (GameState.getMessageText().equals("")) {
if (GameEngine.statusText != "Coin") {
currency = 1;
}
else {
currency = 0;
}
}
else if (GameState.getMessageText().equals("Cash")) {
currency = 1;
}
else {
currency = 0;
}
int selectedCurrency = currency;
String template = GameEngine.getString(516);
GameEngine.hudStrings[0] = GameEngine.getString(selectedCurrency == 1 ? 69 : 67);
SoundRegistry.setCellText(19, 2, SoundRegistry.fillTemplate(template, GameEngine.hudStrings, '%'));
// Primary keys are registered only when keysDown[12] is clear; event 1 always registers the
// secondary set.
if (!GameEngine.keysDown[12]) {
PetRegistry.registerPrimaryKeys();
}
SoundRegistry.setCellEnabledOn(19, 5, true);
SoundRegistry.setCellEnabledOn(19, 4, true);
}
// Each update redraws the code display from widget 23 upward: positions already typed show their
// digit and the rest show '-'.
if (event == 2) {
for (int i = 0; i < GameEngine.routeIndices.length; i++) {
String digit = "-";
int widget = i + 23;
if (i < GameEngine.moveTimer) {
digit = "" + GameEngine.routeIndices[i];
}
SoundRegistry.setCellText(19, widget, digit);
}
// Sprite caches are rebuilt and a collection is requested on every update while this screen is
// open.
updateAllEntities();
System.gc();
}
if (event == 5) {
switch (key) {
case 3:
GameEngine.addTextNote(GameEngine.getString(519), 22);
break;
case 4: {
int code = 0;
// Key 4 accepts only a complete code. The digits are folded into a decimal number, so 4, 0, 7
// gives 407, and a leading 0 does not show in the value.
if (GameEngine.moveTimer < GameEngine.routeIndices.length) {
GameEngine.queueMessage(0, GameEngine.getString(555), -1, null);
break;
}
for (int i = 0; i < GameEngine.moveTimer; i++) {
code = code * 10 + GameEngine.routeIndices[i];
}
GameEngine.enteredCode = code;
GameEngine.actionConfirmed = true;
break;
}
case 5:
GameEngine.addTextNote(GameEngine.getString(519), 25);
break;
case 6:
case 7:
case 8:
case 9:
case 10:
case 11:
case 12:
case 13:
case 14:
case 15: {
// Keys 6 to 15 stand for digits 0 to 9; a digit pressed when the code is already full posts
// message 533 and is dropped.
int digit = key - 6;
if (GameEngine.moveTimer < GameEngine.routeIndices.length) {
GameEngine.routeIndices[GameEngine.moveTimer] = digit;
GameEngine.moveTimer++;
break;
}
GameEngine.queueMessage(0, GameEngine.getString(533), -1, null);
break;
}
// Key 16 clears the whole code and key 17 removes the last digit; on an empty code both post
// message 534.
case 16:
if (GameEngine.moveTimer > 0) {
GameEngine.moveTimer = 0;
break;
}
GameEngine.queueMessage(0, GameEngine.getString(534), -1, null);
break;
case 17:
if (GameEngine.moveTimer > 0) {
GameEngine.moveTimer--;
break;
}
GameEngine.queueMessage(0, GameEngine.getString(534), -1, null);
break;
default:
break;
}
}
if (event == 1) {
PetRegistry.registerSecondaryKeys();
}
}
/**
 * Returns the progress byte of the first record whose id matches, or -1 when none does.
 */
public static int getStoredPetProgress(int petId) {
for (int i = 0; i < GameEngine.scenes.length; i++) {
if (GameEngine.scenes[i][0] == petId) {
return GameEngine.scenes[i][2];
}
}
return -1;
}
private static void pushEvent(int petId, int area, int slot) {
// Appends at pendingDraw with no bound check, so a full queue throws
// ArrayIndexOutOfBoundsException; the fourth field is always 1 for entries pushed here.
GameEngine.pendingRects[GameEngine.spawnTimer][0] = petId;
GameEngine.pendingRects[GameEngine.spawnTimer][1] = area;
GameEngine.pendingRects[GameEngine.spawnTimer][2] = slot;
GameEngine.pendingRects[GameEngine.spawnTimer][3] = 1;
GameEngine.spawnTimer++;
}
/**
 * Unlock card on form 76 for category 1 entry unlockedItem, with fields 8 and 9 as icon and frame.
 * Open and close move the same three counters as the task screen.
 */
public static void handleUnlockScreen(int event, int key) {
if (event == 0) {
SoundRegistry.setCellFlag(76, 6, true);
GameEngine.playerState = 0;
short icon = PetRegistry.getEntryField(1, GameEngine.unlockedItem, 8);
short frame = PetRegistry.getEntryField(1, GameEngine.unlockedItem, 9);
SoundRegistry.setCellValue(76, 8, 5, icon);
SoundRegistry.setCellValue(76, 8, 6, frame);
ScreenController.setLocked(ScreenController.indexOfId(GameEngine.currentScreen), true);
ScreenController.setHighlight(ScreenController.indexOfId(GameEngine.currentScreen));
SoundPlayer.refreshSound();
GameEngine.playSound(16, false);
incrementBusyTimer();
SoundRegistry.incrementTimer();
incrementWaitTimer();
}
if (event == 1) {
decrementBusyTimer();
SoundRegistry.incrementDecrement();
decrementWaitTimer();
GameEngine.playSound(6, false);
}
if (event == 2) {
if (GameEngine.playerState >= 1000)
SoundRegistry.setCellFlag(76, 6, (System.currentTimeMillis() & 0x200L) != 0L);
else
GameEngine.playerState += GameEngine.frameCount;
}
// Key 9 or a confirm state deselects the screen and resets formState and the key state.
if (event == 5 && (key == 9 || GameEngine.formState == 11 || GameEngine.formState == 5)) {
ScreenController.deselectById(GameEngine.currentScreen);
GameEngine.formState = -1;
GameEngine.clearKeyState();
}
}
/**
 * pendingAction is cleared in every case; resetPhase runs only in battle.
 */
static void resetPendingAction() {
if (ScreenController.isInBattle())
GameEngine.resetPhase();
GameEngine.pendingAction = -1;
}
/**
 * Tiers 0 to 2 read viewBounds rows 11 to 13 and any other tier gives -1. The result is the first
 * argument of hasEnough and tryBuy, the position where handleMenuAction passes 1.
 * handleFightScreen shows icon frame 0 when it is 0 and frame 2 otherwise, and the amount itself
 * comes from getStatIndex.
 */
private static int getTierCost(int tier) {
switch (tier) {
case 0:
return GameEngine.viewBounds[11][0];
case 1:
return GameEngine.viewBounds[12][0];
case 2:
return GameEngine.viewBounds[13][0];
default:
return -1;
}
}
/**
 * Opening raises waitCount twice, busyCount once and the SoundRegistry timer once. The confirm
 * branch of event 5 lowers exactly those, so the counts stay balanced only when the screen is left
 * through that branch.
 */
public static void handleMinigameScreen(int event) {
if (event == 0) {
GameEngine.playSound(16, false);
ScreenController.setLocked(ScreenController.indexOfId(GameEngine.currentScreen), true);
ScreenController.setHighlight(ScreenController.indexOfId(GameEngine.currentScreen));
GameEngine.playSound(16, false);
incrementWaitTimer();
incrementBusyTimer();
incrementWaitTimer();
SoundRegistry.incrementTimer();
GameEngine.playerState = 0;
// When field 77 of the root node equals 2, text 299 is used with icon 7, frame 56.
if (PetRegistry.getRootNode().values[77] == 2) {
SoundRegistry.setCellText(77, 11, GameEngine.getString(299));
SoundRegistry.setCellValue(77, 9, 5, 7);
SoundRegistry.setCellValue(77, 9, 6, 56);
}
}
if (event == 2) {
if (GameEngine.playerState >= 1000)
SoundRegistry.setCellFlag(77, 12, (System.currentTimeMillis() & 0x200L) != 0L);
else
GameEngine.playerState += GameEngine.frameCount;
}
if (event == 5 && (GameEngine.formState == 11 || GameEngine.formState == 5)) {
ScreenController.deselectById(GameEngine.currentScreen);
decrementWaitTimer();
decrementBusyTimer();
decrementWaitTimer();
SoundRegistry.incrementDecrement();
GameEngine.playSound(6, false);
GameEngine.formState = -1;
GameEngine.clearKeyState();
}
// Closing shows ids 38 and 47 again.
if (event == 1) {
GameEngine.applyKeyStateDetailed(38, true, false, 0);
GameEngine.applyKeyStateDetailed(47, true, false, 0);
}
}
/**
 * List screen for category 3 items. Event 9 sets up the stage and the list; with creatureShow set
 * the list keeps creatureIndex and drags to it, otherwise the cursor restarts at 0.
 */
public static void handleCatalogScreen(int event, int key) {
if (event == 9) {
ScreenController.startStage(44, 45, 3, 1, 4, 5, 6, 0, 8, 9);
GameEngine.refreshTiles(9, 3, true);
GameEngine.currentMenu.dirty = true;
if (!GameEngine.creatureShow)
GameEngine.creatureIndex = 0;
else if (GameEngine.creatureShow) {
GameEngine.currentMenu.handleDrag(5, GameEngine.creatureIndex, false);
}
}
if (event == 10)
ScreenController.resetClip();
if (event == 0) {
GameEngine.formIndex = -1;
incrementWaitTimer();
incrementBusyTimer();
SoundRegistry.incrementTimer();
ScreenController.setLocked(ScreenController.indexOfId(GameEngine.currentScreen), true);
ScreenController.setHighlight(ScreenController.indexOfId(GameEngine.currentScreen));
}
// Selection is updated before updateOverlayHint reads selectPressed and selectedSlot.
if (event == 2) {
ScreenController.updateSelection();
updateOverlayHint();
}
if (event == 3)
ScreenController.resetClip();
// Paint order matters: layer 43 first, then the header for the cursor row, then the board over it.
if (event == 4) {
GameEngine.paintLayer(43, 0, 0);
refreshHeaderPanel();
GameEngine.paintBoard(false);
}
if (event == 1) {
ScreenController.deselectById(GameEngine.currentScreen);
decrementWaitTimer();
decrementBusyTimer();
SoundRegistry.incrementDecrement();
}
}
/**
 * Handles a pick in the category 3 list, and a filled entry not yet owned only buzzes. Otherwise
 * hasPositive is tried first and tryConsume only when it fails, by short-circuit, so an owned
 * entry is not consumed again. A pick also needs a placed pet (hasRequiredBuilding); then the
 * scene opens with 4, one above the category, or else message 138 shows.
 */
static void updateOverlayHint() {
if (GameEngine.selectPressed) {
if (!PetRegistry.hasPositive(3, getSelectedCategory3Item()) && PetRegistry.isFilled(3, getSelectedCategory3Item()))
GameEngine.playSound(19, false);
else if (PetRegistry.hasPositive(3, getSelectedCategory3Item()) || PetRegistry.tryConsume(3, getSelectedCategory3Item())) {
if (hasRequiredBuilding()) {
if (PetRegistry.getEntryField(3, getSelectedCategory3Item(), 5) == 1)
GameEngine.playSound(20, false);
else
GameEngine.playSound(13, false);
ScreenController.closeAll();
// While seasonFlag is set, the cursor goes to (168, 120) in area 0 and to (1, 120) elsewhere, and
// the selection is kept instead of cancelled.
if (GameEngine.seasonFlag) {
if (GameEngine.levelGems == 0) {
GameEngine.cursorPosX = 168;
GameEngine.cursorPosY = 120;
}
else {
GameEngine.cursorPosX = 1;
GameEngine.cursorPosY = 120;
}
}
PetRegistry.enterScene(4, getSelectedCategory3Item());
GameEngine.hurdleState = 0;
// cursorSize 36 is used for categories 3 and 4; the category 2 list uses 20.
GameEngine.cursorSize = 36;
if (!GameEngine.seasonFlag)
PetRegistry.cancelSelection();
}
else
GameEngine.addTextMessage(GameEngine.getString(138), 31, GameEngine.getString(133));
}
}
else if (GameEngine.infoMode) {
// With no pick but infoMode on, the entry's info card opens instead.
GameEngine.playSound(6, false);
enterFightScreen(3, getSelectedCategory3Item());
}
}
/**
 * Header for the category 9 list on form 44, five entries per row, so the row is creatureIndex /
 * 5.
 */
static void refreshHeaderPanel() {
int cursor = GameEngine.creatureIndex;
short bonus = PetRegistry.getEntryField(9, cursor / 5, 4);
short nameId = PetRegistry.getEntryField(9, cursor / 5, 0);
short icon = PetRegistry.getEntryField(9, cursor / 5, 1);
short frame = PetRegistry.getEntryField(9, cursor / 5, 2);
SoundRegistry.setCellValue(44, 1, 5, icon);
SoundRegistry.setCellValue(44, 1, 6, frame);
SoundRegistry.setCellText(44, 3, GameEngine.getString(nameId));
// The last element of the row's fabricHitMask entry decides the mode. A 0 shows a count out of 5
// through template 587 with string 129; any other value hides the count and shows widget 12 with
// string 130.
if (GameEngine.fabricHitMask[3][cursor / 5][GameEngine.fabricHitMask[3][cursor / 5].length - 1] == 0) {
String template = GameEngine.getString(587);
GameEngine.hudStrings[0] = "" + GameEngine.countCollectibles(9, cursor / 5);
GameEngine.hudStrings[1] = "" + 5;
String progress = SoundRegistry.fillTemplate(template, GameEngine.hudStrings, '%');
SoundRegistry.setCellFlag(44, 5, true);
SoundRegistry.setCellText(44, 5, progress);
SoundRegistry.setActive(44, 12, false);
SoundRegistry.setCellText(44, 4, GameEngine.getString(129));
}
else {
SoundRegistry.setCellFlag(44, 5, false);
SoundRegistry.setActive(44, 12, true);
SoundRegistry.setCellText(44, 4, GameEngine.getString(130));
}
SoundRegistry.setCellText(44, 6, "+" + GameEngine.formatNumber(bonus, GameEngine.screenTimer, "\u00a0"));
int form;
int widget;
boolean active;
// Scroll arrows. With creatureShow off or keysDown[29] held, both arrows take the opposite of
// isInBattle; in list mode out of battle they take isInBattle. In battle, column 9 of widgets 13
// and 14 follows the cursor row: with effectCount 20, index 15 or more clears 13, 5 to 9 sets 14,
// below 5 clears 14, and 10 to 14 sets 13.
if (GameEngine.creatureShow && !GameEngine.keysDown[29]) {
if (ScreenController.isInBattle()) {
if (GameEngine.creatureIndex >= GameEngine.effectCount - 5)
GameEngine.animFrames[44][13][9] = 0;
else if (GameEngine.creatureIndex >= 5 && GameEngine.creatureIndex < 10)
GameEngine.animFrames[44][14][9] = 1;
if (GameEngine.creatureIndex < 5)
GameEngine.animFrames[44][14][9] = 0;
else if (GameEngine.creatureIndex < GameEngine.effectCount - 5 && GameEngine.creatureIndex >= GameEngine.effectCount - 10)
GameEngine.animFrames[44][13][9] = 1;
}
else {
SoundRegistry.setActive(44, 14, ScreenController.isInBattle());
form = 44;
widget = 13;
active = ScreenController.isInBattle();
SoundRegistry.setActive(form, widget, active);
}
}
else {
SoundRegistry.setActive(44, 14, !ScreenController.isInBattle());
form = 44;
widget = 13;
active = !ScreenController.isInBattle();
SoundRegistry.setActive(form, widget, active);
}
// Frames 11 + column on form 71 and 27 + row on widget 15 mark the cursor; creatureIndex 13 gives
// frames 14 and 29.
SoundRegistry.setCellValue(71, 16, 6, 11 + GameEngine.creatureIndex % 5);
SoundRegistry.setCellValue(44, 15, 6, 27 + GameEngine.creatureIndex / 5);
GameEngine.paintLayer(44, 0, 0);
}
/**
 * Goes through setViewportOffset so the move is clamped like any other.
 */
static void scrollViewportBy(int dx) {
setViewportOffset(GameEngine.cameraOffsetX + dx, GameEngine.cameraOffsetY);
}
/**
 * Tap-to-fill reward on form 60 for rewardTier 0 to 2. Open and close move the same three counters
 * as the task screen.
 */
public static void handleRewardScreen(int event, int key) {
if (event == 0) {
ScreenController.setLocked(ScreenController.indexOfId(GameEngine.currentScreen), true);
ScreenController.setHighlight(ScreenController.indexOfId(GameEngine.currentScreen));
incrementBusyTimer();
SoundRegistry.incrementTimer();
incrementWaitTimer();
GameEngine.meterFull = false;
SoundRegistry.restoreLevel(60);
GameEngine.resetRecentKeys();
for (int i = 0; i < 5; i++) {
int widget = i + 5;
// Of widgets 5 to 9 only widget 7 can match, and only when it has no animation; it then takes
// frame 0 for tier 0 and frame 2 for tiers 1 and 2.
if (SoundRegistry.getAnimationId(60, widget) < 0 && widget == 7) {
if (GameEngine.rewardTier != 2 && GameEngine.rewardTier != 1)
SoundRegistry.setCellFrame(60, 7, 0);
else
SoundRegistry.setCellFrame(60, 7, 2);
}
}
SoundRegistry.setActive(60, 8, true);
// Both reward slots start empty and all floating texts are cleared, so a coin reward's text
// appears on its own.
GameEngine.rewardSlots[0] = -1;
GameEngine.rewardSlots[1] = -1;
resetMessageQueue();
// Each tier copies column 6 of widget 5, 10 or 15 of form 59 into widget 5 here, and
// handleBoardScreen later reads that cell to pick its frames. Tiers 0 and 1 also set column 7 of
// widget 6 to 0.
switch (GameEngine.rewardTier) {
case 0:
GameEngine.meterValue = 0;
SoundRegistry.setCellValue(60, 6, 7, 0);
SoundRegistry.setCellValue(60, 5, 6, GameEngine.animFrames[59][5][6]);
break;
case 1:
GameEngine.meterValue = 0;
SoundRegistry.setCellValue(60, 6, 7, 0);
SoundRegistry.setCellValue(60, 5, 6, GameEngine.animFrames[59][10][6]);
break;
case 2:
GameEngine.meterValue = 0;
SoundRegistry.setCellValue(60, 5, 6, GameEngine.animFrames[59][15][6]);
break;
default:
break;
}
}
if (event == 1) {
decrementBusyTimer();
SoundRegistry.incrementDecrement();
decrementWaitTimer();
}
if (event == 2) {
// The meter drains 10 per update. Until it is full, rapid tapping adds 80 and plays sound 14.
// After the clamp to 0..500, reaching 500 sets meterFull and hides widget 8.
GameEngine.meterValue -= 10;
// Once full, the meter drains 50 more per update, 60 in all, and the reward is rolled when it hits
// 0. From 500 it goes 440, 380 and so on, reaching 20 after eight updates and 0 on the ninth.
if (GameEngine.meterFull) {
if ((GameEngine.meterValue -= 50) < 0)
GameEngine.meterValue = 0;
if (GameEngine.meterValue == 0) {
updateAllEntities();
System.gc();
GameEngine.meterFull = false;
// The roll picks a pet from the tier's table through lookupTableValue. If currentBonusId matches
// any active unit, the roll is forced into a tier range instead: 86 to 100 for tier 0, 30 to 33
// for tier 1, and 85 to 86 for tier 2. Tiers 1 and 2 fall back to 95 to 98 or 5 to 100 when the
// first range maps to no row.
int roll = GameEngine.randomRange(0, 100);
for (int i = 0; i < GameEngine.activeUnitCount; i++) {
if (GameEngine.currentBonusId == GameEngine.activeUnits[i]) {
if (GameEngine.rewardTier == 0)
roll = GameEngine.randomRange(86, 100);
if (GameEngine.rewardTier == 1) {
roll = GameEngine.randomRange(30, 33);
if (lookupTableValue(0 + GameEngine.rewardTier, roll) < 0)
roll = GameEngine.randomRange(95, 98);
}
if (GameEngine.rewardTier == 2) {
roll = GameEngine.randomRange(85, 86);
if (lookupTableValue(0 + GameEngine.rewardTier, roll) < 0)
roll = GameEngine.randomRange(5, 100);
}
}
}
int petId;
int petIndex = getItemIndexById(petId = lookupTableValue(0 + GameEngine.rewardTier, roll));
TreeNode root;
// Root field 76 marks whether the first reward has been given. While it is 0, the pet is forced to
// viewBounds row 40 or 41 by a coin flip, and the field becomes 1 so this happens only once.
if ((root = PetRegistry.getRootNode()).values[76] == 0) {
root.values[76] = 1;
if (GameEngine.randomRange(0, 2) == 0) {
petId = GameEngine.viewBounds[40][0];
petIndex = getItemIndexById(GameEngine.viewBounds[40][0]);
}
else {
petId = GameEngine.viewBounds[41][0];
petIndex = getItemIndexById(GameEngine.viewBounds[41][0]);
}
}
// The tier price is charged only here, after the roll, through tryBuy with the same pair of values
// the fight screen checked with hasEnough.
GameEngine.tryBuy(getTierCost(GameEngine.rewardTier), getStatIndex(GameEngine.rewardTier), false);
// A pet that is neither maxed nor already owned is granted. Otherwise the tier's amount from
// viewBounds rows 36 to 38 is paid as stat 2 and floats up from widget 17 of form 64.
if (!PetRegistry.isMaxed(1, petIndex) && !PetRegistry.hasPositive(1, petIndex)) {
GameEngine.rewardPetId = petId;
GameEngine.queueMessage(21, "", -1, null);
int unlocked = petIndex;
int count = 0;
// If the entry is filled it is released and recorded in essenceValues[0] with resX 1, which
// handleStatsSummaryScreen reads as one unlocked entry to show; message 24 follows.
if (PetRegistry.isFilled(1, unlocked)) {
PetRegistry.decrementAndRelease(1, unlocked);
GameEngine.essenceValues[0][0] = 1;
GameEngine.essenceValues[0][1] = unlocked;
count++;
}
if (count > 0) {
GameEngine.resX = 1;
GameEngine.unlockedItem = unlocked;
GameEngine.queueMessage(24, "", -1, null);
}
GameEngine.incrementCount(1, petIndex);
PetRegistry.checkAchievement(10, petId);
ScreenController.triggerEvents(40, petId, -1, -1);
PetRegistry.enterScene(2, petIndex);
// rewardPetId of 0 or more is what handleBoardScreen checks to show the pet instead of coins.
GameEngine.rewardPending = true;
}
else {
GameEngine.rewardPetId = -1;
GameEngine.queueMessage(21, "", -1, null);
int coins = GameEngine.viewBounds[36 + GameEngine.rewardTier][0];
GameEngine.applyStat(2, coins, false);
spawnFloatingText("+ " + GameEngine.formatNumber(coins, GameEngine.screenTimer, "\u00a0"), 1000,
GameEngine.animFrames[64][17][2], GameEngine.animFrames[64][17][3], 0);
ScreenController.triggerEvents(40, 100, -1, -1);
}
// A tier 0 reward starts the cooldown in root field 75 from viewBounds row 39; handleFightScreen
// shows its time and refuses tier 0 while it is above 0.
if (GameEngine.rewardTier == 0)
PetRegistry.getRootNode().values[75] = GameEngine.viewBounds[39][0];
updateAllEntities();
System.gc();
}
}
else {
GameEngine.recordKey();
if (GameEngine.meterValue < 0)
GameEngine.meterValue = 0;
if (GameEngine.isRapidTapping()) {
GameEngine.meterValue += 80;
GameEngine.playSound(14, false);
}
}
// Clamps to 0..500 on every update, so the fill never passes 500.
if ((GameEngine.meterValue = GameEngine.meterValue < 0 ? 0 : GameEngine.meterValue > 500 ? 500 : GameEngine.meterValue) >= 500) {
SoundRegistry.setActive(60, 8, false);
GameEngine.meterFull = true;
}
}
if (event == 3) {
// Animation speed scales with the fill; a full meter of 500 runs at frameDelta.
SoundRegistry.advanceAnimation(60, 6, GameEngine.frameCount * GameEngine.meterValue / 500);
// Widget 8 animates at one eighth of the frame time, whatever the fill.
SoundRegistry.advanceAnimation(60, 8, GameEngine.frameCount / 8);
}
if (event == 5) {
switch (key) {
case 3:
// Key 3 is refused with sound 19 and message 27 unless the press came with a confirm state.
if (GameEngine.formState != 11 && GameEngine.formState != 5) {
GameEngine.playSound(19, false);
GameEngine.addMessageCode(1, GameEngine.getString(27), 34);
}
break;
default:
break;
}
}
}
/**
 * Keys 3 and 4 both close the page. When tileGrid[0][2] is 0 or more, confirmPage receives true
 * for key 3 and false for key 4, and key 3 also sets actionConfirmed; advancePage runs in every
 * case.
 */
public static void handleOptionsScreen(int event, int key) {
if (event == 0) {
ScreenController.setLocked(10, true);
SoundRegistry.setCellText(13, 2, GameEngine.debugLabel);
GameEngine.playSound(6, false);
}
if (event == 5) {
switch (key) {
case 3:
case 4:
GameEngine.playSound(7, false);
ScreenController.deselectById(GameEngine.currentScreen);
if (GameEngine.tileGrid[0][2] >= 0) {
ScreenController.confirmPage(key == 3);
if (key == 3)
GameEngine.actionConfirmed = true;
}
ScreenController.advancePage();
break;
default:
break;
}
}
}
/**
 * The exit confirmation (screen 16). Option 5 quits through the exit task; option 6 first sends
 * the close event to this screen, which hides panel 15, and then clears the frame state.
 */
public static void handleScreen16(int event, int key) {
if (event == 5) {
switch (key) {
case 5:
new Thread(new ExitTask()).start();
break;
case 6:
GameEngine.playSound(7, false);
GameEngine.handleScreenEvent(16, 1, 0);
GameEngine.resetFrameState();
break;
default:
break;
}
}
if (event == 1)
GameEngine.applyKeyStateDetailed(15, false, false, 0);
}
/**
 * The currency exchange (screen 25). Entry pauses the world and saves the layout and event 1
 * undoes both, so the two events must stay paired. Options 22 and 23 buy the first or the second
 * offer of the pair that currencyMode selects.
 */
public static void handleScreen25(int event, int key) {
if (event == 0) {
// formCount is 0 while the exchange is open; event 1 copies creatureIndex into it when
// keysDown[39] is set.
GameEngine.formCount = 0;
SoundRegistry.resetCell(0);
ScreenController.setLocked(ScreenController.indexOfId(GameEngine.currentScreen), true);
ScreenController.setHighlight(ScreenController.indexOfId(GameEngine.currentScreen));
incrementBusyTimer();
SoundRegistry.incrementTimer();
incrementWaitTimer();
updateCurrencyLabels();
SoundPlayer.refreshSound();
Actor.enableSlot(5);
}
if (event == 5) {
switch (key) {
case 2:
GameEngine.playSound(7, false);
ScreenController.deselectById(GameEngine.currentScreen);
GameEngine.dialogVisible = true;
// Key 2 shows panel 47 again only in cursor row 1 while widget 7 of form 4 is inactive.
if (GameEngine.cursorY == 1 && !SoundRegistry.isActive(4, 7))
GameEngine.applyKeyStateDetailed(47, true, false, 0);
break;
case 22:
// Keys 22 and 23 pick rate 0 or 1 in mode 0 and rate 2 or 3 otherwise, the rows
// updateCurrencyLabels shows.
tryPurchase(GameEngine.currencyMode == 0 ? 0 : 2);
break;
case 23:
tryPurchase(GameEngine.currencyMode == 0 ? 1 : 3);
break;
default:
break;
}
}
if (event == 1) {
ScreenController.deselectById(GameEngine.currentScreen);
decrementBusyTimer();
SoundRegistry.incrementDecrement();
decrementWaitTimer();
Actor.disableSlot(5);
if (GameEngine.keysDown[39])
GameEngine.formCount = GameEngine.creatureIndex;
}
}
/**
 * Screen 61 offers three choices; each closes the screen and then opens panels 41 and 47, panel
 * 39 or panel 47.
 */
public static void handleScreen61(int event, int key) {
if (event == 0) {
ScreenController.setLocked(ScreenController.indexOfId(GameEngine.currentScreen), true);
incrementBusyTimer();
SoundRegistry.incrementTimer();
}
if (event == 5) {
switch (key) {
case 1:
ScreenController.deselectById(GameEngine.currentScreen);
GameEngine.applyKeyStateDetailed(41, true, false, 0);
GameEngine.applyKeyStateDetailed(47, true, false, 0);
break;
case 2:
ScreenController.deselectById(GameEngine.currentScreen);
GameEngine.applyKeyStateDetailed(39, true, false, 0);
break;
case 3:
ScreenController.deselectById(GameEngine.currentScreen);
GameEngine.applyKeyStateDetailed(47, true, false, 0);
break;
default:
break;
}
}
if (event == 1) {
decrementBusyTimer();
SoundRegistry.incrementDecrement();
}
}
/**
 * A confirm press on the three-target run (screen 33) advances tutorialProgress and tests the
 * lead actor's position against the target for that step: 1 uses element 3, 2 element 4 and 3
 * element 5; higher values do nothing. A hit takes the bonus percent for bonusLevel before raising
 * it and shows it through text 591; a miss plays sound 19 and marks the target with frame 76.
 */
static void finishTutorial() {
if (GameEngine.formState != 11 && GameEngine.formState != 5)
return;
SoundRegistry.resetCell(0);
GameEngine.formState = -1;
GameEngine.clearKeyState();
// The pre-increment makes the first confirm test target 3: hintLimit 0 becomes 1, and 1 + 2 = 3.
int target = ++GameEngine.hintLimit + 2;
if (target > 5)
return;
int[] rect = new int[4];
SoundRegistry.drawCellSprite(rect, 33, target);
// The target's rectangle comes from drawCellSprite in view coordinates, so the actor position is
// turned into view coordinates by subtracting getViewX and getViewY before isInRect.
if (SoundRegistry.isInRect(GameEngine.enemyList[0].posX - GameEngine.getViewX(), GameEngine.enemyList[0].posY - GameEngine.getViewY(), rect[0], rect[1], rect[2], rect[3])) {
if (target == 3)
GameEngine.hudDirty = true;
else if (target == 4)
GameEngine.mapVisible = true;
else
GameEngine.statsVisible = true;
TreeNode pet = PetRegistry.findChildNode(GameEngine.levelGems, GameEngine.eatenGems, 0).children[0];
// The bonus is viewBounds[6 + stage][0] plus ten for each earlier hit, where stage is the current
// pet's field 3. At stage 1, with viewBounds[7][0] at 50 and pendingIndex 2, it is 70, and
// pendingIndex becomes 3.
int bonus = GameEngine.viewBounds[6 + pet.values[3]][0] + GameEngine.pendingIndex++ * 10;
SoundRegistry.resetCell(0);
// Sound 9 when hudAlpha is 0, otherwise sound 10.
GameEngine.playSound(GameEngine.hudAlpha == 0 ? 9 : 10, false);
GameEngine.hudStrings[0] = "" + bonus;
// The result text goes to widget 5 + target, so targets 3 to 5 write widgets 8 to 10.
SoundRegistry.setCellText(33, 5 + target, SoundRegistry.fillTemplate(GameEngine.getString(591), GameEngine.hudStrings, '#'));
return;
}
if (target == 3)
GameEngine.hudDirty = false;
else if (target == 4)
GameEngine.mapVisible = false;
else
GameEngine.statsVisible = false;
GameEngine.playSound(19, false);
SoundRegistry.setCellFrame(33, target, 76);
}
/**
 * Never goes below 0, so an extra close after a missed open cannot leave waitCount negative.
 */
public static void decrementWaitTimer() {
if (--GameEngine.waitCount <= 0)
GameEngine.waitCount = 0;
}
/**
 * Root fields 1 and 2 go to widgets 3 and 4 of form 4.
 */
public static void refreshResourceLabels() {
TreeNode root = PetRegistry.getRootNode();
SoundRegistry.setCellText(4, 3, GameEngine.formatNumber(root.values[1], GameEngine.screenTimer, "\u00a0"));
SoundRegistry.setCellText(4, 4, GameEngine.formatNumber(root.values[2], GameEngine.screenTimer, "\u00a0"));
}
/**
 * Stage byte of the first matching record, or -1 when the id has none; placeSelectedPet stores
 * this directly into the pet's field 3.
 */
public static int getStoredPetStage(int petId) {
for (int i = 0; i < GameEngine.scenes.length; i++) {
if (GameEngine.scenes[i][0] == petId) {
return GameEngine.scenes[i][1];
}
}
return -1;
}
/**
 * Scans levelTiles by the id in column 14 and returns the first match; -1 means the id is unknown.
 */
public static int getItemAttribute(int petId, int column) {
for (int i = 0; i < GameEngine.levelTiles.length; i++) {
if (GameEngine.levelTiles[i][14] == petId) {
return GameEngine.levelTiles[i][column];
}
}
return -1;
}
/**
 * Row index in levelTiles of the first row whose column 14 holds the id, or -1 if none does.
 */
public static int getItemIndexById(int petId) {
for (int i = 0; i < GameEngine.levelTiles.length; i++) {
if (GameEngine.levelTiles[i][14] == petId) {
return i;
}
}
return -1;
}
/**
 * Opens panel 32 for the pet id in spawnIndex at the given area and slot. Mode 1 is the view that
 * handleSceneScreen closes by itself after 3000 ms in battle.
 */
static void enterScene(int petId, int area, int slot, int mode) {
GameEngine.spawnIndex = petId;
GameEngine.sceneViewMode = mode;
GameEngine.applyKeyStateDetailed(32, true, false, 0);
// levelTiles columns used here: 0 for the name string, 1 for the icon, 2 for the frame, and 17 for
// the progress needed per stage.
int icon = getItemAttribute(GameEngine.spawnIndex, 1);
int frame = getItemAttribute(GameEngine.spawnIndex, 2);
int nameId = getItemAttribute(GameEngine.spawnIndex, 0);
SoundRegistry.setCellValue(38, 3, 5, icon);
SoundRegistry.setCellFrame(38, 3, frame);
SoundRegistry.setCellText(38, 13, GameEngine.getString(nameId));
TreeNode node = PetRegistry.findChildNode(area, slot, 0);
String stageName;
// Pet field 3 is the stage, 0 to 2. It picks names 115 to 117 and frames 0 to 2 on widget 2, and
// sets column 9 of widget 20 to 1 only at stage 2. Any other stage shows "NOTMATCH" and leaves the
// widgets as they were.
switch (node.children[0].values[3]) {
case 0:
stageName = GameEngine.getString(115);
break;
case 1:
stageName = GameEngine.getString(116);
break;
case 2:
stageName = GameEngine.getString(117);
break;
default:
stageName = "NOTMATCH";
break;
}
SoundRegistry.setCellText(38, 14, stageName);
switch (node.children[0].values[3]) {
case 0:
SoundRegistry.setCellValue(38, 2, 5, 6);
SoundRegistry.setCellValue(38, 2, 6, 0);
SoundRegistry.setCellValue(38, 20, 9, 0);
break;
case 1:
SoundRegistry.setCellValue(38, 2, 5, 6);
SoundRegistry.setCellValue(38, 2, 6, 1);
SoundRegistry.setCellValue(38, 20, 9, 0);
break;
case 2:
SoundRegistry.setCellValue(38, 2, 5, 6);
SoundRegistry.setCellValue(38, 2, 6, 2);
SoundRegistry.setCellValue(38, 20, 9, 1);
break;
default:
break;
}
// Widget 15 is offered only when the pet carries an item (field 10 not -1); key 15 of
// handleSceneScreen asks about that item.
SoundRegistry.setCellEnabledOn(38, 15, node.children[0].values[10] >= 0);
// Mode 1 turns off widget 11 (in battle only) and widgets 12 and 15, and restarts sceneTimer,
// which handleSceneScreen counts toward its 3000 ms close.
if (GameEngine.sceneViewMode == 1) {
SoundPlayer.refreshSound();
GameEngine.playSound(15, false);
if (ScreenController.isInBattle())
SoundRegistry.setCellEnabledOn(38, 11, false);
SoundRegistry.setCellEnabledOn(38, 12, false);
SoundRegistry.setCellEnabledOn(38, 15, false);
GameEngine.sceneTimer = 0;
}
// formList lists the keys that can take focus: 12 always, and 15 only while its widget is still
// active.
if (SoundRegistry.isCellActive(38, 15))
GameEngine.formList = new int[] { 12, 15 };
else
GameEngine.formList = new int[] { 12 };
// Progress shows as two digits added to the base frames of widgets 18 and 19, so progress 47 adds
// 4 and 7.
SoundRegistry.setCellValue(38, 18, 6, GameEngine.animFrames[38][18][6] + node.children[0].values[7] / 10);
SoundRegistry.setCellValue(38, 19, 6, GameEngine.animFrames[38][19][6] + node.children[0].values[7] % 10);
// The bar fills progress / needed of its width: width 100, progress 30 and need 120 give 25.
// Column 17 of the pet's row must not be 0.
int barWidth = GameEngine.animFrames[38][5][15] - GameEngine.animFrames[38][5][14];
SoundRegistry.clampCell(38, 5, node.children[0].values[7] * barWidth / getItemAttribute(GameEngine.spawnIndex, 17));
}
/**
 * Enters the scene of the pet placed at the stage and slot that pushScene saved, in the mode it
 * stored in hintTimer.
 */
static void refreshIfNeeded() {
TreeNode node = PetRegistry.findChildNode(GameEngine.levelGems, GameEngine.eatenGems, 0);
enterScene(node.children[0].values[1], GameEngine.levelGems, GameEngine.eatenGems, GameEngine.pendingGold);
}
/**
 * Hides panel 18 and zeroes field 9 of the selected task's unit state.
 */
private static void resetCurrentItemTimer() {
GameEngine.applyKeyStateDetailed(18, false, false, 0);
GameEngine.unitStates[GameEngine.selectedTask][9] = 0;
}
/**
 * Four entries per row here, in ladderLayer columns 5 to 8; slot 6 gives row 1, column 7.
 */
static int getSelectedCategory1Item() {
int row = GameEngine.selectedSlot / 4;
int column = 5 + GameEngine.selectedSlot % 4;
return GameEngine.ladderLayer[row][column];
}
/**
 * Tables 0 to 2 map to chunkData, chunkMasks and chunkFlags; any other table leaves rows null.
 * Each row is {value, threshold} in rising threshold order. The row whose range, from its
 * threshold up to the next, contains the roll wins, and the last row is open-ended. With
 * thresholds 0, 60 and 90, roll 75 gives the second row and 95 the third; a roll below the first
 * threshold gives -1.
 */
private static int lookupTableValue(int table, int roll) {
byte[][] rows = null;
switch (table) {
case 0:
rows = GameEngine.chunkData;
break;
case 1:
rows = GameEngine.chunkMasks;
break;
case 2:
rows = GameEngine.chunkFlags;
break;
default:
break;
}
for (int i = 0; i < rows.length; i++) {
if (i != rows.length - 1) {
if (roll >= rows[i][1] && roll < rows[i + 1][1])
return rows[i][0];
}
else if (roll >= rows[i][1])
return rows[i][0];
}
return -1;
}
public static void incrementWaitTimer() {
GameEngine.waitCount++;
}
/**
 * Reads the records only in battle; outside battle, or with no saved record, initPetRecords builds
 * fresh ones.
 */
public static void loadPetStatus() {
String recordName = "PETSTATUS" + GameEngine.actionTree.values[1];
byte[] data = null;
if (ScreenController.isInBattle())
data = GameEngine.loadRecord(recordName);
// The count sits at byte 4, after the header savePetStatus writes, and offset moves forward before
// each read just as it did before each write.
int offset = 4;
if (data != null && ScreenController.isInBattle()) {
GameEngine.scenes = new byte[GameEngine.readByte(data, 4)][];
for (int i = 0; i < GameEngine.scenes.length; i++) {
offset++;
GameEngine.scenes[i] = new byte[GameEngine.readByte(data, offset)];
for (int j = 0; j < GameEngine.scenes[i].length; j++) {
offset++;
GameEngine.scenes[i][j] = GameEngine.readByte(data, offset);
}
}
return;
}
initPetRecords();
}
/**
 * Takes the first of seven slots whose lifetime is 0 or less. The position is stored with 8
 * fraction bits, with horizontal speed 0 and vertical speed -60, so updateActiveTimers moves it
 * up. Returns false and drops the text when all seven slots are busy.
 */
static boolean spawnFloatingText(String text, int duration, int x, int y, int extra) {
for (int i = 0; i < 7; i++) {
if (GameEngine.sceneOffsets[i] <= 0) {
GameEngine.sceneNames[i] = text;
GameEngine.sceneOffsets[i] = duration;
GameEngine.objectSchedules[i] = x << 8;
GameEngine.objectTargets[i] = y << 8;
GameEngine.objectStates[i] = 0;
GameEngine.objectTimers[i] = -60;
return true;
}
}
return false;
}
/**
 * Starts transition 1 before objectCount and inGame change.
 */
static void setActiveView(int view, boolean flag) {
GameEngine.startTransition(1);
GameEngine.objectCount = view;
GameEngine.inGame = flag;
}
/**
 * Tier chooser on form 59 with buttons at widgets 19, 22 and 25. On open, bit 0x40 of the listed
 * widgets' animLengths is set and bit 0x80 cleared. Bit 0x80 marks a widget whose selection has
 * already been drawn, so clearing it makes paint select it again.
 */
public static void handleFightScreen(int event, int key) {
if (event == 0) {
GameEngine.animLengths[59][2] |= 0x40;
GameEngine.animLengths[59][3] |= 0x40;
GameEngine.animLengths[59][32] |= 0x40;
GameEngine.animLengths[59][37] |= 0x40;
GameEngine.animLengths[59][36] |= 0x40;
GameEngine.animLengths[59][1] |= 0x40;
GameEngine.animLengths[59][28] |= 0x40;
GameEngine.animLengths[59][19] |= 0x40;
GameEngine.animLengths[59][22] |= 0x40;
GameEngine.animLengths[59][25] |= 0x40;
GameEngine.animLengths[59][2] &= ~0x80;
GameEngine.animLengths[59][3] &= ~0x80;
GameEngine.animLengths[59][32] &= ~0x80;
GameEngine.animLengths[59][37] &= ~0x80;
GameEngine.animLengths[59][36] &= ~0x80;
GameEngine.animLengths[59][1] &= ~0x80;
GameEngine.animLengths[59][28] &= ~0x80;
GameEngine.animLengths[59][19] &= ~0x80;
GameEngine.animLengths[59][22] &= ~0x80;
GameEngine.animLengths[59][25] &= ~0x80;
GameEngine.needsFullRedraw = true;
GameEngine.needsFocusUpdate = true;
GameEngine.soundDirty = true;
// When widget 20 is active, widgets 20, 23 and 26 are switched off. In every case widget 19 is
// then enabled and widgets 22 and 25 are disabled.
if (SoundRegistry.isActive(59, 20)) {
SoundRegistry.setActive(59, 20, false);
SoundRegistry.setActive(59, 23, false);
SoundRegistry.setActive(59, 26, false);
}
SoundRegistry.setCellEnabledOn(59, 19, true);
SoundRegistry.setCellEnabledOn(59, 22, false);
SoundRegistry.setCellEnabledOn(59, 25, false);
GameEngine.hintPulse = 0;
ScreenController.setLocked(ScreenController.indexOfId(GameEngine.currentScreen), true);
ScreenController.setHighlight(ScreenController.indexOfId(GameEngine.currentScreen));
incrementBusyTimer();
SoundRegistry.incrementTimer();
incrementWaitTimer();
// Each tier's icon is frame 0 when its getTierCost value is 0 and frame 2 otherwise.
SoundRegistry.setCellFrame(59, 20, getTierCost(0) == 0 ? 0 : 2);
SoundRegistry.setCellFrame(59, 23, getTierCost(1) == 0 ? 0 : 2);
SoundRegistry.setCellFrame(59, 26, getTierCost(2) == 0 ? 0 : 2);
// A tier 0 amount of 0 hides its icon and shows string 281 in place of a number.
if (getStatIndex(0) != 0)
SoundRegistry.setCellText(59, 19, SoundRegistry.formatNumber(getStatIndex(0)));
else {
SoundRegistry.setActive(59, 20, false);
SoundRegistry.setCellText(59, 19, GameEngine.getString(281));
}
SoundRegistry.setCellText(59, 22, SoundRegistry.formatNumber(getStatIndex(1)));
SoundRegistry.setCellText(59, 25, SoundRegistry.formatNumber(getStatIndex(2)));
// Modes 1 and 2 are switched off and mode 0 on, leaving 0 selected.
GameEngine.setScreenMode(0, true, 0);
GameEngine.setScreenMode(1, false, 0);
GameEngine.setScreenMode(2, false, 0);
GameEngine.setScreenMode(0, true, 0);
updateAllEntities();
}
if (event == 2) {
// The button highlight follows formCount but is cleared while keysDown[5] or keysDown[1] is held.
SoundRegistry.setCellSelected(59, 19, GameEngine.formCount == 0);
SoundRegistry.setCellSelected(59, 22, GameEngine.formCount == 1);
SoundRegistry.setCellSelected(59, 25, GameEngine.formCount == 2);
if (GameEngine.keysDown[5] || GameEngine.keysDown[1]) {
SoundRegistry.setCellSelected(59, 19, false);
SoundRegistry.setCellSelected(59, 22, false);
SoundRegistry.setCellSelected(59, 25, false);
}
TreeNode root;
// While root field 75, the tier 0 cooldown that handleRewardScreen sets, is above 0, widget 19
// shows the remaining time instead of a price.
if ((root = PetRegistry.getRootNode()).values[75] > 0) {
SoundRegistry.setCellText(59, 19, GameEngine.formatTime(root.values[75], true));
SoundRegistry.setActive(59, 20, false);
if (GameEngine.formCount == 0 && GameEngine.hintPulse == 0) {
SoundRegistry.drawCellAt(59, 19, 0, 0);
}
}
else if (getStatIndex(0) == 0) {
SoundRegistry.setActive(59, 20, false);
SoundRegistry.setCellText(59, 19, GameEngine.getString(281));
if (GameEngine.formCount == 0 && GameEngine.hintPulse == 0) {
SoundRegistry.drawCellAt(59, 19, 0, 0);
}
}
else
SoundRegistry.setCellText(59, 19, "" + getStatIndex(0));
}
if (event == 3 && GameEngine.needsFullRedraw) {
GameEngine.animLengths[59][2] &= ~0x80;
GameEngine.animLengths[59][3] &= ~0x80;
GameEngine.animLengths[59][32] &= ~0x80;
GameEngine.animLengths[59][37] &= ~0x80;
GameEngine.animLengths[59][36] &= ~0x80;
GameEngine.animLengths[59][1] &= ~0x80;
GameEngine.animLengths[59][28] &= ~0x80;
GameEngine.animLengths[59][19] &= ~0x80;
GameEngine.animLengths[59][22] &= ~0x80;
GameEngine.animLengths[59][25] &= ~0x80;
}
if (event == 4) {
if (GameEngine.keysDown[5])
SoundRegistry.applyCell(59, 0, 0, 0);
// The three tier rows sit 120 apart, with the row named by hintPulse at 0; hintPulse 0 puts row 0
// at 0, row 1 at +120 and row 2 at -120.
int offset0 = 0;
int offset1 = 0;
int offset2 = 0;
int rightEdge;
int leftEdge;
if (GameEngine.hintPulse == 0) {
offset1 += 120;
offset2 -= 120;
rightEdge = 240;
leftEdge = -240;
}
else if (GameEngine.hintPulse == 1) {
offset0 -= 120;
offset2 += 120;
leftEdge = -240;
rightEdge = 240;
}
else {
offset0 += 120;
offset1 -= 120;
rightEdge = 240;
leftEdge = -240;
}
// hintPage 1 slides from hintTimer down to 0 and hintPage 2 from a negative hintTimer up to 0, 10
// units per paint, moving all rows and both edges by hintTimer. Starting at 120, the slide takes
// 12 paints and the next paint ends it.
if (GameEngine.hintPage > 0) {
if (GameEngine.hintPage == 1) {
if (GameEngine.hintTimer <= 0) {
GameEngine.hintTimer = 0;
GameEngine.hintPage = 0;
}
else
GameEngine.hintTimer -= 10;
offset0 += GameEngine.hintTimer;
offset1 += GameEngine.hintTimer;
offset2 += GameEngine.hintTimer;
leftEdge = -240 + GameEngine.hintTimer;
rightEdge = 240 + GameEngine.hintTimer;
}
else {
if (GameEngine.hintTimer >= 0) {
GameEngine.hintTimer = 0;
GameEngine.hintPage = 0;
}
else
GameEngine.hintTimer += 10;
offset0 += GameEngine.hintTimer;
offset1 += GameEngine.hintTimer;
offset2 += GameEngine.hintTimer;
leftEdge = -240 + GameEngine.hintTimer;
rightEdge = 240 + GameEngine.hintTimer;
}
}
// During a slide, the row entering from the side is drawn at leftEdge or rightEdge first, then the
// three rows at their offsets. The centred row is drawn last and, when needsFocusUpdate is set,
// gets focus once.
if (GameEngine.hintPulse == 0) {
if (GameEngine.hintPage == 1)
GameEngine.applySecondRow(leftEdge);
if (GameEngine.hintPage == 2)
GameEngine.applyThirdRow(rightEdge);
GameEngine.applySecondRow(offset1);
GameEngine.applyThirdRow(offset2);
GameEngine.applyFirstRow(offset0);
if (GameEngine.needsFocusUpdate) {
SoundRegistry.selectAt(59, 20);
GameEngine.needsFocusUpdate = false;
}
}
else if (GameEngine.hintPulse == 1) {
if (GameEngine.hintPage == 1)
GameEngine.applyThirdRow(leftEdge);
if (GameEngine.hintPage == 2)
GameEngine.applyFirstRow(rightEdge);
GameEngine.applyThirdRow(offset2);
GameEngine.applyFirstRow(offset0);
GameEngine.applySecondRow(offset1);
if (GameEngine.needsFocusUpdate) {
SoundRegistry.selectAt(59, 23);
GameEngine.needsFocusUpdate = false;
}
}
else {
if (GameEngine.hintPage == 1)
GameEngine.applyFirstRow(leftEdge);
if (GameEngine.hintPage == 2)
GameEngine.applySecondRow(rightEdge);
GameEngine.applyFirstRow(offset0);
GameEngine.applySecondRow(offset1);
GameEngine.applyThirdRow(offset2);
if (GameEngine.needsFocusUpdate) {
SoundRegistry.selectAt(59, 26);
GameEngine.needsFocusUpdate = false;
}
}
if (GameEngine.hintPage > 1 && GameEngine.hintTimer >= 0)
GameEngine.hintTimer = 120;
// soundDirty is cleared only when neither keysDown[3] nor keysDown[2] is held and no mapHeight
// countdown is running.
if (!GameEngine.keysDown[3] && !GameEngine.keysDown[2] && GameEngine.mapHeight < 0)
GameEngine.soundDirty = false;
if (GameEngine.mapHeight >= 0) {
GameEngine.soundDirty = true;
GameEngine.mapHeight--;
}
// Widgets 37 and 36 are selected once; the 0x80 bits stop a repeat on later paints until an open
// or a redraw clears them.
if (!GameEngine.keysDown[5] && !GameEngine.keysDown[1]
&& (GameEngine.animLengths[59][37] & 0x80) == 0
&& (GameEngine.animLengths[59][36] & 0x80) == 0) {
SoundRegistry.selectAt(59, 37);
SoundRegistry.selectAt(59, 36);
GameEngine.animLengths[59][37] |= 0x80;
GameEngine.animLengths[59][36] |= 0x80;
}
// While keysDown[5] or keysDown[1] is held, cell 0 is painted only inside two 20 by 30 strips at y
// 50, one at x 0 and one at GRID_COLUMNS - 20, and the original clip is restored after each.
if (GameEngine.keysDown[5] || GameEngine.keysDown[1]) {
int clipX = GameEngine.getClipX(GameEngine.graphics);
int clipY = GameEngine.getClipY(GameEngine.graphics);
int clipWidth = GameEngine.getClipWidth(GameEngine.graphics);
int clipHeight = GameEngine.getClipHeight(GameEngine.graphics);
GameEngine.setClipArea(GameEngine.graphics, 0, 50, 20, 30);
SoundRegistry.applyCell(59, 0, 0, 0);
GameEngine.setClipArea(GameEngine.graphics, clipX, clipY, clipWidth, clipHeight);
int rightX = GameEngine.GRID_COLUMNS - 20;
GameEngine.setClipArea(GameEngine.graphics, rightX, 50, 20, 30);
SoundRegistry.applyCell(59, 0, 0, 0);
GameEngine.setClipArea(GameEngine.graphics, clipX, clipY, clipWidth, clipHeight);
}
// Layer 4 is painted in full once after an open or a redraw request.
if (GameEngine.needsFullRedraw) {
GameEngine.paintLayer(4, 0, 0);
GameEngine.needsFullRedraw = false;
}
}
if (event == 5) {
switch (key) {
case 3:
GameEngine.playSound(7, false);
GameEngine.setScreenMode(GameEngine.formCount, false, 0);
ScreenController.deselectById(GameEngine.currentScreen);
updateAllEntities();
break;
// Each tier key clears the 0x80 marks so focus redraws. Tier 0 is refused with sound 19 while the
// cooldown runs and also needs widget 19 inactive, while tiers 1 and 2 also save formCount into
// previousForm. A tier that hasEnough allows opens panel 37 with rewardTier set.
case 19:
GameEngine.animLengths[59][19] &= ~0x80;
GameEngine.animLengths[59][22] &= ~0x80;
GameEngine.animLengths[59][25] &= ~0x80;
GameEngine.needsFocusUpdate = true;
if (PetRegistry.getRootNode().values[75] > 0) {
GameEngine.playSound(19, false);
break;
}
if (GameEngine.hasEnough(getTierCost(0), getStatIndex(0), true) && !SoundRegistry.isActive(59, 19)) {
ScreenController.deselectById(GameEngine.currentScreen);
GameEngine.rewardTier = 0;
GameEngine.applyKeyStateDetailed(37, true, false, 0);
GameEngine.clearKeyState();
GameEngine.formState = -1;
GameEngine.playSound(13, false);
}
break;
case 22:
GameEngine.animLengths[59][19] &= ~0x80;
GameEngine.animLengths[59][22] &= ~0x80;
GameEngine.animLengths[59][25] &= ~0x80;
GameEngine.needsFocusUpdate = true;
if (GameEngine.hasEnough(getTierCost(1), getStatIndex(1), true)) {
ScreenController.deselectById(GameEngine.currentScreen);
GameEngine.rewardTier = 1;
GameEngine.applyKeyStateDetailed(37, true, false, 0);
GameEngine.playSound(20, false);
GameEngine.previousForm = GameEngine.formCount;
GameEngine.clearKeyState();
GameEngine.formState = -1;
}
break;
case 25:
GameEngine.animLengths[59][19] &= ~0x80;
GameEngine.animLengths[59][22] &= ~0x80;
GameEngine.animLengths[59][25] &= ~0x80;
GameEngine.needsFocusUpdate = true;
if (GameEngine.hasEnough(getTierCost(2), getStatIndex(2), true)) {
ScreenController.deselectById(GameEngine.currentScreen);
GameEngine.rewardTier = 2;
GameEngine.applyKeyStateDetailed(37, true, false, 0);
GameEngine.playSound(20, false);
GameEngine.previousForm = GameEngine.formCount;
GameEngine.clearKeyState();
GameEngine.formState = -1;
}
break;
// Keys 29 to 31 disable widgets 36, 37 and 3, clear flag 32 and show message 499, 500 or 501.
case 29:
SoundRegistry.setCellEnabledOn(59, 36, false);
SoundRegistry.setCellEnabledOn(59, 37, false);
SoundRegistry.setCellEnabledOn(59, 3, false);
SoundRegistry.setCellFlag(59, 32, false);
GameEngine.addMessageCode(0, GameEngine.getString(499), -1);
GameEngine.clearKeyState();
GameEngine.formState = -1;
break;
case 30:
SoundRegistry.setCellEnabledOn(59, 36, false);
SoundRegistry.setCellEnabledOn(59, 37, false);
SoundRegistry.setCellEnabledOn(59, 3, false);
SoundRegistry.setCellFlag(59, 32, false);
GameEngine.addMessageCode(0, GameEngine.getString(500), -1);
GameEngine.clearKeyState();
GameEngine.formState = -1;
break;
case 31:
SoundRegistry.setCellEnabledOn(59, 36, false);
SoundRegistry.setCellEnabledOn(59, 37, false);
SoundRegistry.setCellEnabledOn(59, 3, false);
SoundRegistry.setCellFlag(59, 32, false);
GameEngine.addMessageCode(0, GameEngine.getString(501), -1);
GameEngine.clearKeyState();
GameEngine.formState = -1;
break;
default:
break;
}
}
if (event == 1) {
decrementBusyTimer();
SoundRegistry.incrementDecrement();
decrementWaitTimer();
// Closing shows panel 47 again.
GameEngine.applyKeyStateDetailed(47, true, false, 0);
}
}
/**
 * Sets the entry that handleStatsScreen reads and passes id 29 with true, the same id that
 * screen's close passes with false.
 */
static void enterFightScreen(int category, int item) {
GameEngine.infoCategory = category;
GameEngine.infoItem = item;
GameEngine.applyKeyStateDetailed(29, true, false, 0);
}
/**
 * Card on form 70 for bonusIndex: strings 461 + index and 473 + index, frame index, and fields 2
 * and 1 of the limitTable row as numbers.
 */
public static void handleFoodScreen(int event, int key) {
if (event == 0) {
ScreenController.setLocked(ScreenController.indexOfId(GameEngine.currentScreen), true);
ScreenController.setHighlight(ScreenController.indexOfId(GameEngine.currentScreen));
incrementBusyTimer();
SoundRegistry.incrementTimer();
incrementWaitTimer();
SoundRegistry.setCellText(70, 4, GameEngine.getString(461 + GameEngine.bonusIndex));
int value = GameEngine.limitTable[GameEngine.bonusIndex][1];
SoundRegistry.setCellText(70, 8, SoundRegistry.formatNumber(GameEngine.limitTable[GameEngine.bonusIndex][2]));
SoundRegistry.setCellText(70, 9, SoundRegistry.formatNumber(value));
SoundRegistry.setCellText(70, 13, GameEngine.getString(473 + GameEngine.bonusIndex));
SoundRegistry.setCellFrame(70, 12, GameEngine.bonusIndex);
GameEngine.playerState = 0;
}
if (event == 2) {
if (GameEngine.playerState >= 1000)
SoundRegistry.setCellFlag(70, 5, (System.currentTimeMillis() & 0x200L) != 0L);
else
GameEngine.playerState += GameEngine.frameCount;
}
// Key 14 or a confirm state closes it after resetLevelState.
if (event == 5 && (key == 14 || GameEngine.formState == 11 || GameEngine.formState == 5)) {
ScreenController.deselectById(GameEngine.currentScreen);
GameEngine.playSound(6, false);
GameEngine.resetLevelState();
GameEngine.formState = -1;
GameEngine.clearKeyState();
}
if (event == 1) {
// Closing passes id 30 with false and lowers the three counters.
GameEngine.applyKeyStateDetailed(30, false, false, 0);
decrementBusyTimer();
SoundRegistry.incrementDecrement();
decrementWaitTimer();
}
}
/**
 * Floors at 0, like decrementWaitTimer.
 */
public static void decrementBusyTimer() {
if (--GameEngine.busyCount <= 0)
GameEngine.busyCount = 0;
}
/**
 * Page 0 puts infoText at the first '%' of string 656, and a string without '%' shows unchanged;
 * any other page shows string 656 + page. The counter reads page + 1 over 32, so page 4 shows
 * string 660 and "5/32".
 */
static void showPetName(int page) {
if (page == 0) {
String text;
int marker;
if ((marker = (text = GameEngine.getString(656)).indexOf('%')) != -1)
text = text.substring(0, marker) + GameEngine.infoText + text.substring(marker + 1);
SoundRegistry.setCellText(28, 6, text);
}
else
SoundRegistry.setCellText(28, 6, GameEngine.getString(page + 656));
SoundRegistry.setCellText(28, 4, (page + 1) + "/" + 32);
}
/**
 * Keeps sprite 2 out of the cache rebuild in updateAllEntities.
 */
static boolean isNotPetIndex2(int index) {
if (index != 2)
return true;
return false;
}
/**
 * Drops rows whose first entry is -1 and keeps the rest in order, each copied into a row as long
 * as row 0. With no such row, and for an empty array, the same array comes back, not a copy.
 */
static int[][] removeDisabledRows(int[][] rows) {
int disabled = 0;
for (int i = 0; i < rows.length; i++) {
if (rows[i][0] == -1)
disabled++;
}
int[][] result;
if (disabled > 0) {
result = new int[rows.length - disabled][rows[0].length];
int target = 0;
for (int i = 0; i < rows.length; i++) {
if (rows[i][0] != -1) {
int column = 0;
for (int j = 0; j < rows[i].length; j++) {
result[target][column] = rows[i][j];
column++;
}
target++;
}
}
}
else
result = rows;
return result;
}
/**
 * Adds progress to the pet at the area and slot, but only when the holder there is occupied (field
 * 1 is 1). Stage 2 gains nothing. At stage 0, reaching column 17 of the pet's row moves it to
 * stage 1 and keeps the excess: need 100 and progress 95 plus 20 give stage 1 with 15. At stage 1
 * it moves to stage 2 with progress pinned at the need, and one call moves at most one stage.
 */
public static void addPetProgress(int area, int slot, int petId, int amount) {
TreeNode node;
if ((node = PetRegistry.findChildNode(area, slot, 0)).values[1] == 1) {
if (node.children[0].values[3] != 2)
node.children[0].values[7] += amount;
if (node.children[0].values[3] == 0 && node.children[0].values[7] >= getItemAttribute(petId, 17)) {
node.children[0].values[3] = 1;
node.children[0].values[7] = node.children[0].values[7] - getItemAttribute(petId, 17);
// Each promotion is queued for pollEventQueue and raises event 21 or 12 and achievement 2 or 3.
pushEvent(petId, area, slot);
ScreenController.triggerEvents(21, petId, -1, -1);
PetRegistry.checkAchievement(2, 0);
}
else if (node.children[0].values[3] == 1 && node.children[0].values[7] >= getItemAttribute(petId, 17)) {
node.children[0].values[3] = 2;
node.children[0].values[7] = getItemAttribute(petId, 17);
pushEvent(petId, area, slot);
ScreenController.triggerEvents(12, petId, -1, -1);
PetRegistry.checkAchievement(3, 0);
}
// Mirrors stage and progress into tileMapData so a pet placed again later resumes where it was.
// Both are narrowed to byte, so values above 127 wrap.
int stage = node.children[0].values[3];
int stageOwner = petId;
for (int i = 0; i < GameEngine.scenes.length; i++) {
if (GameEngine.scenes[i][0] == stageOwner)
GameEngine.scenes[i][1] = (byte) stage;
}
int progress = node.children[0].values[7];
int progressOwner = stageOwner;
for (int i = 0; i < GameEngine.scenes.length; i++) {
if (GameEngine.scenes[i][0] == progressOwner)
GameEngine.scenes[i][2] = (byte) progress;
}
}
// progressCounter and the state counter advance even when the slot is empty.
GameEngine.progressCounter++;
PetRegistry.bumpStateCounter();
}
/**
 * Sets the bounds that setViewportOffset clamps against: origin 0, 0 with the given width and
 * height.
 */
static void setCursorPosition(int width, int height) {
GameEngine.pathIndices[0] = 0;
GameEngine.pathIndices[1] = 0;
GameEngine.pathIndices[2] = width;
GameEngine.pathIndices[3] = height;
}
/**
 * Places the levelTiles entry in cursorX as a pet at area levelGems, slot eatenGems. An empty
 * holder gets a new pet node. A full holder keeps its node, which takes the new pet once the old
 * pet's count, item and actor are released. Afterwards, pairs of occupied slots may gain a helper
 * node.
 */
static void placeSelectedPet() {
updateAllEntities();
System.gc();
int itemId = GameEngine.cursorX;
GameEngine.creatureShow = false;
// The mode flag records whether the placement happened outside or in battle.
if (!ScreenController.isInBattle())
GameEngine.placedInBasicMode = true;
else
GameEngine.placedInExtendedMode = true;
PetRegistry.incrementAndAction(1, itemId);
int area = GameEngine.levelGems;
int slot = GameEngine.eatenGems;
int targetArea = area;
int petIndex = itemId;
TreeNode node = PetRegistry.findChildNode(targetArea, slot, 0);
GameEngine.playSound(11, false);
// Holder field 1 of 0 means no pet in the slot.
if (node.values[1] == 0) {
short tablePetId = GameEngine.levelTiles[petIndex][14];
int slotIndex = slot;
int areaIndex = targetArea;
short petId = tablePetId;
TreeNode slotNode = PetRegistry.getRootNode().children[areaIndex].children[0].children[slot];
TreeNode holder = null;
// The slot's holder is its last child of type 5; a slot without one leaves holder null.
for (int i = 0; i < slotNode.childCount; i++) {
if (slotNode.children[i].type == 5)
holder = slotNode.children[i];
}
TreeNode pet;
(pet = new TreeNode()).type = 8;
pet.values = new int[11];
// Pet node fields: 0 is a new id one above the largest of any type 8 node, 1 the pet id, 2 the
// actor slot, 3 and 7 the stage and progress from the saved records, 6 the levelTiles row, and 10
// the item, -1 for none; fields 4, 5, 8 and 9 start at -1 or 0.
pet.values[0] = TreeNode.maxValueOfType(GameEngine.actionTree, 8) + 1;
pet.values[1] = petId;
pet.values[2] = PetRegistry.allocateSlot(petId, 0);
int[] position = GameEngine.findLocation(areaIndex, slotIndex, 0, null);
GameEngine.enemyList[pet.values[2]].posX = position[0];
GameEngine.enemyList[pet.values[2]].posY = position[1];
GameEngine.enemyList[pet.values[2]].setTarget(areaIndex, slotIndex);
// Stage and progress come from tileMapData, so a pet placed again keeps what it earned before; an
// unknown id gives -1 for both.
pet.values[3] = getStoredPetStage(petId);
pet.values[4] = -1;
pet.values[5] = 0;
pet.values[6] = getItemIndexById(petId);
pet.values[7] = getStoredPetProgress(petId);
pet.values[8] = 0;
pet.values[9] = 0;
pet.values[10] = -1;
holder.addChild(pet);
// The holder is marked occupied before the sprites are made, since updatePetSprites finds the pet
// through the tree.
holder.values[1] = 1;
updatePetSprites(areaIndex, slotIndex);
GameEngine.enemyList[pet.values[2]].setAlert(pet.values[10]);
PetRegistry.bumpStateCounter();
GameEngine.enemyList[pet.values[2]].queueMove(5, 1);
// When the area reaches four placed pets, triggers 5 and 6 are checked.
if (PetRegistry.countChildren(GameEngine.levelGems) == 4) {
PetRegistry.checkTrigger(5, GameEngine.levelGems);
PetRegistry.checkTrigger(6, GameEngine.levelGems);
}
}
else {
// When replacing, the old pet's entry count returns from PetRegistry to GameEngine,
// unassignCurrentItem takes off its item, and its actor is removed; fields 0 and 8 of the node are
// kept.
PetRegistry.decrementCount(1, node.children[0].values[6]);
GameEngine.incrementCount(1, node.children[0].values[6]);
unassignCurrentItem();
short tablePetId = GameEngine.levelTiles[petIndex][14];
int slotIndex = slot;
int areaIndex = targetArea;
short petId = tablePetId;
TreeNode slotNode = PetRegistry.getRootNode().children[areaIndex].children[0].children[slot];
TreeNode holder = null;
for (int i = 0; i < slotNode.childCount; i++) {
if (slotNode.children[i].type == 5)
holder = slotNode.children[i];
}
TreeNode pet = holder.children[0];
GameEngine.enemyList[pet.values[2]].removeWithLinks();
pet.values[1] = petId;
pet.values[2] = PetRegistry.allocateSlot(petId, 0);
int[] position = GameEngine.findLocation(areaIndex, slotIndex, 0, null);
GameEngine.enemyList[pet.values[2]].posX = position[0];
GameEngine.enemyList[pet.values[2]].posY = position[1];
GameEngine.enemyList[pet.values[2]].setTarget(areaIndex, slotIndex);
pet.values[3] = getStoredPetStage(petId);
pet.values[4] = -1;
pet.values[5] = 0;
pet.values[6] = getItemIndexById(petId);
pet.values[7] = getStoredPetProgress(petId);
pet.values[9] = 0;
pet.values[10] = -1;
updatePetSprites(areaIndex, slotIndex);
GameEngine.enemyList[pet.values[2]].setAlert(pet.values[10]);
PetRegistry.bumpStateCounter();
GameEngine.enemyList[pet.values[2]].queueMove(5, 1);
}
int currentArea = GameEngine.levelGems;
TreeNode areaNode = PetRegistry.getRootNode().children[currentArea].children[0];
// Areas with two or four placed pets form slot pairs 0 and 1, and 2 and 3. When both slots of a
// pair hold pets and the pair's type 4 node at the first slot is empty, a helper node is created
// there from field 14 of the area's category 0 entry.
switch (PetRegistry.countChildren(currentArea)) {
case 2: {
TreeNode first = PetRegistry.findChildNode(currentArea, 0, 0);
TreeNode second = PetRegistry.findChildNode(currentArea, 1, 0);
if (PetRegistry.findChildNode(currentArea, 0, 4).values[1] == 0 && first.values[1] == 1 && second.values[1] == 1)
PetRegistry.createHelperNode(PetRegistry.getEntryField(0, areaNode.values[1], 14), currentArea, 0);
break;
}
case 4: {
TreeNode first = PetRegistry.findChildNode(currentArea, 0, 0);
TreeNode second = PetRegistry.findChildNode(currentArea, 1, 0);
if (PetRegistry.findChildNode(currentArea, 0, 4).values[1] == 0 && first.values[1] == 1 && second.values[1] == 1)
PetRegistry.createHelperNode(PetRegistry.getEntryField(0, areaNode.values[1], 14), currentArea, 0);
TreeNode third = PetRegistry.findChildNode(currentArea, 2, 0);
TreeNode fourth = PetRegistry.findChildNode(currentArea, 3, 0);
if (PetRegistry.findChildNode(currentArea, 2, 4).values[1] == 0 && third.values[1] == 1 && fourth.values[1] == 1)
PetRegistry.createHelperNode(PetRegistry.getEntryField(0, areaNode.values[1], 14), currentArea, 2);
break;
}
default:
break;
}
System.gc();
PetRegistry.finishTurn();
}
/**
 * Reward result on form 64. A mascot first drops in, then the pet or coin reward shows, and
 * confirm leaves in two steps.
 */
public static void handleBoardScreen(int event) {
if (event == 0) {
// The cell handleRewardScreen set on form 60 (widget 5, column 6) picks the frames for widgets 11
// and 13; values other than 0, 6 and 7 leave them unchanged.
switch (GameEngine.animFrames[60][5][6]) {
case 0:
SoundRegistry.setCellValue(64, 11, 6, 0);
SoundRegistry.setCellValue(64, 13, 6, 0);
break;
case 6:
SoundRegistry.setCellValue(64, 11, 6, 6);
SoundRegistry.setCellValue(64, 13, 6, 2);
break;
case 7:
SoundRegistry.setCellValue(64, 11, 6, 7);
SoundRegistry.setCellValue(64, 13, 6, 2);
break;
default:
break;
}
ScreenController.setLocked(ScreenController.indexOfId(GameEngine.currentScreen), true);
ScreenController.setHighlight(ScreenController.indexOfId(GameEngine.currentScreen));
incrementBusyTimer();
SoundRegistry.incrementTimer();
SoundRegistry.restoreLevel(GameEngine.currentScreen);
GameEngine.introRunning = true;
GameEngine.playSound(18, false);
SoundRegistry.setActive(64, 2, false);
SoundRegistry.setActive(64, 3, false);
SoundRegistry.setActive(64, 4, false);
SoundRegistry.setActive(64, 5, false);
SoundRegistry.setActive(64, 6, false);
SoundRegistry.setActive(64, 7, false);
SoundRegistry.setActive(64, 17, false);
SoundRegistry.setCellFlag(64, 16, false);
SoundRegistry.setCellFlag(64, 8, false);
// playerState starts at 1000 and counts down after the drop; key input is taken only once it
// reaches 0 or less, and only then does widget 8 blink.
GameEngine.playerState = 1000;
// For a pet reward, actor slots 0 and 1 are on and slots 2 to 4 off while the reward actor shows;
// event 1 reverses this and destroys slots 2 to 5.
if (GameEngine.rewardPetId >= 0) {
int petId = GameEngine.rewardPetId;
Actor.enableSlot(0);
Actor.enableSlot(1);
Actor.disableSlot(2);
Actor.disableSlot(3);
Actor.disableSlot(4);
(GameEngine.rewardActor = GameEngine.loadMapLayer(petId, 3, false)).setPosition(GameEngine.animFrames[64][17][2], GameEngine.animFrames[64][17][3]);
GameEngine.rewardActor.reset();
}
SoundRegistry.setActive(64, 17, false);
if (GameEngine.rewardPetId >= 0) {
String prefix = GameEngine.getString(260);
String petName = "\\2" + GameEngine.getString(getItemAttribute(GameEngine.rewardPetId, 0));
String spacedPrefix = prefix + " ";
SoundRegistry.setCellText(64, 16, spacedPrefix + petName);
}
else {
SoundRegistry.setCellValue(64, 17, 5, 4);
SoundRegistry.setCellValue(64, 17, 6, -1);
SoundRegistry.setCellValue(64, 17, 7, 25);
SoundRegistry.setCellText(64, 16, GameEngine.getString(306).toUpperCase());
SoundRegistry.setCellText(64, 16, GameEngine.getString(260) + " \\2" + GameEngine.getString(261));
GameEngine.bakeItemFlags(GameEngine.currentScreen, true);
}
if (GameEngine.mascot == null)
GameEngine.mascot = new AnimationCursor(GameEngine.sprites[45], 0, 0);
GameEngine.mascot.setAnim(0, -1);
AnimationCursor mascot = GameEngine.mascot;
// The mascot starts at y 0 above the x of widget 17; event 2 moves it down 10 per update.
short startX = GameEngine.animFrames[64][17][2];
AnimationCursor target = mascot;
mascot.x = startX;
target.y = 0;
switch (GameEngine.rewardTier) {
case 0:
GameEngine.mascot.link = 0;
break;
case 1:
GameEngine.mascot.link = 2;
break;
case 2:
GameEngine.mascot.link = 3;
break;
default:
break;
}
for (int i = 0; i < 5; i++) {
int widget = i + 9;
// As on the reward screen, only widget 13 without an animation changes: frame 0 for tier 0 and
// frame 2 otherwise.
if (SoundRegistry.getAnimationId(64, widget) < 0 && widget == 13) {
if (GameEngine.rewardTier != 2 && GameEngine.rewardTier != 1)
SoundRegistry.setCellFrame(64, 13, 0);
else
SoundRegistry.setCellFrame(64, 13, 2);
}
}
}
if (event == 1) {
GameEngine.applyKeyStateDetailed(37, false, false, 0);
GameEngine.setScreenMode(GameEngine.formCount, false, 0);
decrementBusyTimer();
SoundRegistry.incrementDecrement();
resetMessageQueue();
if (GameEngine.rewardPetId >= 0) {
Actor.destroySlot(2);
Actor.destroySlot(3);
Actor.destroySlot(4);
Actor.destroySlot(5);
Actor.disableSlot(0);
Actor.disableSlot(1);
Actor.enableSlot(2);
Actor.enableSlot(3);
Actor.enableSlot(4);
GameEngine.rewardActor = null;
}
}
// After the drop, the slot timer runs at a third of the frame time.
if (event == 3 && !GameEngine.introRunning)
GameEngine.updateSlotTimer(GameEngine.currentScreen, GameEngine.frameCount / 3);
if (event == 2) {
if (GameEngine.introRunning) {
GameEngine.mascot.update(GameEngine.frameCount / 2);
GameEngine.mascot.y += 10;
short landingY = GameEngine.animFrames[64][17][3];
// The drop ends on the first update where y passes widget 17's y; with that y at 200, it ends on
// the 21st update at 210. The mascot then snaps to the spot and poses by tier, and the hidden
// widgets appear, widget 17 only for coins.
if (GameEngine.mascot.y > landingY) {
GameEngine.introRunning = false;
if (GameEngine.rewardTier == 1)
GameEngine.mascot.setAnim(2, 1);
else if (GameEngine.rewardTier == 2)
GameEngine.mascot.setAnim(3, 1);
else
GameEngine.mascot.setAnim(1, 1);
AnimationCursor mascot = GameEngine.mascot;
short endX = GameEngine.animFrames[64][17][2];
short endY = GameEngine.animFrames[64][17][3];
short newX = endX;
AnimationCursor target = mascot;
mascot.x = newX;
target.y = endY;
GameEngine.playSound(15, false);
SoundRegistry.setActive(64, 2, true);
SoundRegistry.setActive(64, 3, true);
SoundRegistry.setActive(64, 4, true);
SoundRegistry.setActive(64, 5, true);
SoundRegistry.setActive(64, 6, true);
SoundRegistry.setActive(64, 7, true);
SoundRegistry.setActive(64, 17, GameEngine.rewardPetId < 0);
SoundRegistry.setCellFlag(64, 16, true);
}
}
if (!GameEngine.introRunning) {
if (GameEngine.playerState > 0)
GameEngine.playerState -= GameEngine.frameCount;
else
SoundRegistry.setCellFlag(64, 8, (System.currentTimeMillis() & 0x200L) != 0L);
updateActiveTimers();
GameEngine.mascot.update(GameEngine.frameCount);
Actor.updateAll();
// musicOffset 1 forwards event 5 to the screen in KEY_CODES[36].
if (GameEngine.musicOffset == 1)
GameEngine.handleScreenEvent(GameEngine.KEY_CODES[36], 5, 0);
}
}
if (event == 4) {
if (GameEngine.introRunning)
GameEngine.mascot.draw();
else {
if (GameEngine.rewardPetId >= 0)
Actor.drawAll();
GameEngine.mascot.draw();
paintOverlay(GameEngine.graphics);
}
}
// The first confirm arms the exit: musicOffset becomes 2 and, for a pet, the item info shows and
// seasonTimer, the scroll target of updateViewportScroll, becomes the area's row y minus 64. A
// later key event that is not itself a confirm then closes the screen while musicOffset is above
// 0.
if (event == 5 && GameEngine.playerState <= 0 && (GameEngine.formState == 11 || GameEngine.formState == 5 || GameEngine.musicOffset > 0)) {
if (GameEngine.formState == 11 || GameEngine.formState == 5) {
if (GameEngine.rewardPetId >= 0) {
GameEngine.showItemInfo(GameEngine.levelGems);
GameEngine.soundPlaying = false;
GameEngine.seasonTimer = PetRegistry.getRowY(GameEngine.levelGems) - 64;
}
GameEngine.playSound(6, false);
GameEngine.musicOffset = 2;
GameEngine.formState = -1;
return;
}
ScreenController.deselectById(GameEngine.currentScreen);
ScreenController.setFlag(37, false);
GameEngine.formState = -1;
GameEngine.clearKeyState();
if (GameEngine.rewardPetId >= 0)
PetRegistry.updateCameraFocus();
}
}
/**
 * Redraws the HUD only on a change from hidden to visible (killBlocked false, visible true), in
 * cursor row 5 and without keysDown[39]; the stored flag updates in every case.
 */
public static void setHudVisible(boolean visible) {
int becameVisible = !GameEngine.killBlocked && visible ? 1 : 0;
GameEngine.killBlocked = visible;
if (becameVisible != 0 && GameEngine.cursorY == 5 && !GameEngine.keysDown[39])
GameEngine.drawHud();
}
/**
 * Category 2 counterpart of equipSelectedItem for the slot's type 7 holder. An empty holder gets a
 * new type 10 node {id, item}, with the id one above the largest type 10 id; a full one swaps in
 * the new item after returning the old one's count.
 */
static void confirmPetSelection() {
GameEngine.clearKeyState();
GameEngine.formState = -1;
int itemId = GameEngine.cursorX;
GameEngine.creatureShow = false;
GameEngine.achievementsUnlocked[0] = true;
PetRegistry.incrementAndAction(2, itemId);
TreeNode node;
if ((node = PetRegistry.findChildNode(GameEngine.levelGems, GameEngine.eatenGems, 1)).values[1] == 0) {
int area = GameEngine.levelGems;
int slot = GameEngine.eatenGems;
TreeNode slotNode = PetRegistry.getRootNode().children[area].children[0].children[slot];
TreeNode holder = null;
for (int i = 0; i < slotNode.childCount; i++) {
if (slotNode.children[i].type == 7)
holder = slotNode.children[i];
}
TreeNode item;
(item = new TreeNode()).type = 10;
item.values = new int[2];
item.values[0] = TreeNode.maxValueOfType(GameEngine.actionTree, 10) + 1;
item.values[1] = itemId;
holder.addChild(item);
holder.values[1] = 1;
GameEngine.playSound(11, false);
}
else {
GameEngine.playSound(11, false);
PetRegistry.decrementCount(2, node.children[0].values[1]);
GameEngine.incrementCount(2, node.children[0].values[1]);
node.children[0].values[1] = itemId;
}
PetRegistry.updateCameraFocus();
PetRegistry.checkAchievement(6, 0);
// Event 38 carries field 14 of the chosen category 2 entry.
ScreenController.triggerEvents(38, 2, PetRegistry.getEntryField(2, itemId, 14), -1);
PetRegistry.finishTurn();
}
/**
 * List screen for category 1 pets, four per row in ladderLayer.
 */
public static void handleAdoptScreen(int event, int key) {
if (event == 9) {
ScreenController.startStage(52, 53, 3, 1, 5, 4, 6, 0, 8, 9);
GameEngine.refreshTiles(7, 1, true);
if (!GameEngine.creatureShow) {
GameEngine.creatureIndex = 0;
GameEngine.listScroll = 0;
}
else if (GameEngine.creatureShow) {
GameEngine.currentMenu.handleDrag(4, GameEngine.creatureIndex, false);
}
}
if (event == 10)
ScreenController.resetClip();
if (event == 0) {
GameEngine.formIndex = -1;
// Widget 7 of form 53 shows only in battle.
if (!ScreenController.isInBattle())
SoundRegistry.setActive(53, 7, false);
else
SoundRegistry.setActive(53, 7, true);
incrementWaitTimer();
incrementBusyTimer();
SoundRegistry.incrementTimer();
ScreenController.setLocked(ScreenController.indexOfId(GameEngine.currentScreen), true);
ScreenController.setHighlight(ScreenController.indexOfId(GameEngine.currentScreen));
}
if (event == 2) {
ScreenController.updateSelection();
if (GameEngine.selectPressed) {
// In battle, a special entry that is not yet owned and not maxed opens panel 39 instead of being
// placed.
if (isSpecialItem(getSelectedCategory1Item()) && !PetRegistry.hasPositive(1, getSelectedCategory1Item())
&& !PetRegistry.isMaxed(1, getSelectedCategory1Item()) && ScreenController.isInBattle()) {
updateAllEntities();
ScreenController.closeAll();
GameEngine.playSound(13, false);
GameEngine.applyKeyStateDetailed(39, true, false, 0);
}
else if (!PetRegistry.hasPositive(1, getSelectedCategory1Item())
&& (isSpecialItem(getSelectedCategory1Item()) || PetRegistry.isFilled(1, getSelectedCategory1Item())
|| PetRegistry.isMaxed(1, getSelectedCategory1Item())))
GameEngine.playSound(19, false);
else if (PetRegistry.hasPositive(1, getSelectedCategory1Item()) || PetRegistry.tryConsume(1, getSelectedCategory1Item())) {
if (PetRegistry.getEntryField(1, getSelectedCategory1Item(), 5) == 1)
GameEngine.playSound(20, false);
else
GameEngine.playSound(13, false);
// Placing also needs a type 2 node somewhere in the tree; without one, message 137 shows unless
// the entry is owned after the attempt.
if ((TreeNode.countType(PetRegistry.getRootNode(), 2) > 0 ? 1 : 0) != 0) {
ScreenController.closeAll();
if (GameEngine.seasonFlag) {
if (GameEngine.levelGems == 0) {
GameEngine.cursorPosX = 168;
GameEngine.cursorPosY = 120;
}
else {
GameEngine.cursorPosX = 1;
GameEngine.cursorPosY = 120;
}
}
// With no cell chosen on the route popup (routeRow negative) the placement scene opens for a
// choice; otherwise the pet goes straight to that cell and the choice is cleared.
if (GameEngine.routeRow < 0)
PetRegistry.enterScene(2, getSelectedCategory1Item());
else {
int itemId = getSelectedCategory1Item();
GameEngine.levelGems = GameEngine.routeRow;
GameEngine.eatenGems = GameEngine.routeColumn;
GameEngine.cursorX = itemId;
placeSelectedPet();
GameEngine.routeRow = -1;
GameEngine.routeColumn = -1;
}
GameEngine.hurdleState = 0;
if (!GameEngine.seasonFlag)
PetRegistry.cancelSelection();
}
else if (!PetRegistry.hasPositive(1, getSelectedCategory1Item()))
GameEngine.addTextMessage(GameEngine.getString(137), 33, GameEngine.getString(131));
}
}
else if (GameEngine.infoMode) {
GameEngine.playSound(6, false);
enterFightScreen(1, getSelectedCategory1Item());
}
}
if (event == 3)
ScreenController.resetClip();
// Paint draws the category 7 row header before the board.
if (event == 4) {
drawStageRow();
GameEngine.paintBoard(true);
}
if (event == 1) {
ScreenController.deselectById(GameEngine.currentScreen);
decrementWaitTimer();
decrementBusyTimer();
SoundRegistry.incrementDecrement();
}
}
/**
 * The category 0 list (layout 36) holds 6 entries per row and is painted only while the cursor row
 * lies within the first six visible rows.
 */
static void refreshBuildingPanel() {
// cursor / 6 is the category 6 row; getCellY gives the row's y in the list, which decides at the
// end whether to paint.
int cursor = GameEngine.creatureIndex;
int itemOffset = GameEngine.currentMenu.getCellY(cursor);
short bonus = PetRegistry.getEntryField(6, cursor / 6, 4);
short icon = PetRegistry.getEntryField(6, cursor / 6, 1);
short frame = PetRegistry.getEntryField(6, cursor / 6, 2);
short overlay = PetRegistry.getEntryField(6, cursor / 6, 3);
SoundRegistry.setCellValue(36, 1, 5, icon);
SoundRegistry.setCellValue(36, 1, 6, frame);
SoundRegistry.setCellValue(36, 1, 8, overlay);
// When the last element of the row's fabricHitMask[0] entry is 0 a count out of 6 shows; otherwise
// widget 9 and string 130 show.
if (GameEngine.fabricHitMask[0][cursor / 6][GameEngine.fabricHitMask[0][cursor / 6].length - 1] == 0) {
String template = GameEngine.getString(587);
GameEngine.hudStrings[0] = "" + GameEngine.countCollectibles(6, cursor / 6);
GameEngine.hudStrings[1] = "" + 6;
String progress = SoundRegistry.fillTemplate(template, GameEngine.hudStrings, '%');
SoundRegistry.setCellFlag(36, 5, true);
SoundRegistry.setActive(36, 9, false);
SoundRegistry.setCellText(36, 5, progress);
SoundRegistry.setCellText(36, 4, GameEngine.getString(129));
}
else {
SoundRegistry.setCellFlag(36, 5, false);
SoundRegistry.setActive(36, 9, true);
SoundRegistry.setCellText(36, 4, GameEngine.getString(130));
}
SoundRegistry.setCellText(36, 6, "+" + bonus);
// Arrows follow the scheme of refreshHeaderPanel with rows of six, but here some cases switch
// widgets through setActive and others clear column 10 of their layout.
if (GameEngine.creatureShow) {
if (ScreenController.isInBattle()) {
if (GameEngine.creatureIndex >= GameEngine.effectCount - 6)
GameEngine.animFrames[36][10][10] = 0;
else if (GameEngine.creatureIndex >= 6 && GameEngine.creatureIndex < 12)
SoundRegistry.setActive(36, 11, ScreenController.isInBattle());
if (GameEngine.creatureIndex < 6)
GameEngine.animFrames[36][11][10] = 0;
else if (GameEngine.creatureIndex < GameEngine.effectCount - 6 && GameEngine.creatureIndex >= GameEngine.effectCount - 12)
SoundRegistry.setActive(36, 10, ScreenController.isInBattle());
}
else {
SoundRegistry.setActive(36, 11, ScreenController.isInBattle());
SoundRegistry.setActive(36, 10, ScreenController.isInBattle());
}
}
else {
SoundRegistry.setActive(36, 11, !ScreenController.isInBattle());
SoundRegistry.setActive(36, 10, !ScreenController.isInBattle());
}
// Frames 5 + column on form 71 and 30 + row on widget 12; creatureIndex 13 gives 6 and 32.
SoundRegistry.setCellValue(71, 16, 6, 5 + GameEngine.creatureIndex % 6);
SoundRegistry.setCellValue(36, 12, 6, 30 + GameEngine.creatureIndex / 6);
// ListView puts its rows cellHeight apart, with no gap between them.
if (itemOffset >= 0 && itemOffset < GameEngine.levelThemes[1] + 6 * GameEngine.currentMenu.cellHeight)
GameEngine.paintLayer(36, 0, 0);
}
/**
 * Header for the category 7 list on form 52, four entries per row.
 */
static void drawStageRow() {
int cursor = GameEngine.creatureIndex;
int itemOffset = GameEngine.currentMenu.getCellY(cursor);
short bonus = PetRegistry.getEntryField(7, cursor / 4, 4);
short nameId = PetRegistry.getEntryField(7, cursor / 4, 0);
short icon = PetRegistry.getEntryField(7, cursor / 4, 1);
short frame = PetRegistry.getEntryField(7, cursor / 4, 2);
SoundRegistry.setCellValue(52, 1, 5, icon);
SoundRegistry.setCellValue(52, 1, 6, frame);
SoundRegistry.setCellText(52, 3, GameEngine.getString(nameId));
// A count out of 4 shows while the row's last fabricHitMask[1] element is 0.
if (GameEngine.fabricHitMask[1][cursor / 4][GameEngine.fabricHitMask[1][cursor / 4].length - 1] == 0) {
String template = GameEngine.getString(587);
GameEngine.hudStrings[0] = "" + GameEngine.countCollectibles(7, cursor / 4);
GameEngine.hudStrings[1] = "" + 4;
String progress = SoundRegistry.fillTemplate(template, GameEngine.hudStrings, '%');
SoundRegistry.setCellFlag(52, 5, true);
SoundRegistry.setActive(52, 9, false);
SoundRegistry.setCellText(52, 5, progress);
SoundRegistry.setCellText(52, 4, GameEngine.getString(129));
}
else {
SoundRegistry.setCellFlag(52, 5, false);
SoundRegistry.setActive(52, 9, true);
SoundRegistry.setCellText(52, 4, GameEngine.getString(130));
}
SoundRegistry.setCellText(52, 6, "+" + bonus);
int form;
int widget;
boolean active;
if (GameEngine.creatureShow && !GameEngine.keysDown[29]) {
if (ScreenController.isInBattle()) {
if (GameEngine.creatureIndex >= GameEngine.effectCount - 4)
GameEngine.animFrames[52][10][9] = 0;
else if (GameEngine.creatureIndex >= 4 && GameEngine.creatureIndex < 8)
SoundRegistry.setActive(52, 11, ScreenController.isInBattle());
if (GameEngine.creatureIndex < 4)
GameEngine.animFrames[52][11][9] = 0;
else if (GameEngine.creatureIndex < GameEngine.effectCount - 4 && GameEngine.creatureIndex >= GameEngine.effectCount - 8) {
form = 52;
widget = 10;
active = ScreenController.isInBattle();
SoundRegistry.setActive(form, widget, active);
}
}
else {
SoundRegistry.setActive(52, 11, ScreenController.isInBattle());
form = 52;
widget = 10;
active = ScreenController.isInBattle();
SoundRegistry.setActive(form, widget, active);
}
}
else {
SoundRegistry.setActive(52, 11, !ScreenController.isInBattle());
form = 52;
widget = 10;
active = !ScreenController.isInBattle();
SoundRegistry.setActive(form, widget, active);
}
// Frame 23 + row on widget 12; creatureIndex 9 gives 25.
SoundRegistry.setCellValue(52, 12, 6, 23 + GameEngine.creatureIndex / 4);
// Repaints only while the cursor row lies within the first four visible rows of the list area.
// ListView puts its rows cellHeight apart, with no gap between them.
if (itemOffset >= 0 && itemOffset < GameEngine.levelThemes[1] + 4 * GameEngine.currentMenu.cellHeight)
GameEngine.paintLayer(52, 0, 0);
}
/**
 * Centres a 240 by 320 view on the point, so (500, 400) asks for (380, 240) before clamping.
 */
static void centerViewportAt(int x, int y) {
setViewportOffset(x - 120, y - 160);
}
/**
 * List screen for category 4 items, five per row in coinLayer; the header drawn on paint is the
 * category 10 row.
 */
public static void handleInventoryScreen(int event) {
if (event == 9) {
ScreenController.startStage(44, 45, 3, 1, 4, 5, 6, 0, 8, 9);
GameEngine.refreshTiles(10, 4, true);
GameEngine.currentMenu.dirty = true;
if (!GameEngine.creatureShow)
GameEngine.creatureIndex = 0;
else if (GameEngine.creatureShow) {
GameEngine.currentMenu.handleDrag(5, GameEngine.creatureIndex, false);
}
}
if (event == 10)
ScreenController.resetClip();
if (event == 0) {
GameEngine.formIndex = -1;
incrementWaitTimer();
incrementBusyTimer();
SoundRegistry.incrementTimer();
ScreenController.setLocked(ScreenController.indexOfId(GameEngine.currentScreen), true);
ScreenController.setHighlight(ScreenController.indexOfId(GameEngine.currentScreen));
}
if (event == 2) {
ScreenController.updateSelection();
if (GameEngine.selectPressed) {
if (!PetRegistry.hasPositive(4, getSelectedCategory4Item())
&& PetRegistry.isFilled(4, getSelectedCategory4Item()))
GameEngine.playSound(19, false);
else if (PetRegistry.hasPositive(4, getSelectedCategory4Item())
|| PetRegistry.tryConsume(4, getSelectedCategory4Item())) {
if (hasRequiredBuilding()) {
if (PetRegistry.getEntryField(4, getSelectedCategory4Item(), 5) == 1)
GameEngine.playSound(20, false);
else
GameEngine.playSound(13, false);
ScreenController.closeAll();
if (GameEngine.seasonFlag) {
if (GameEngine.levelGems == 0) {
GameEngine.cursorPosX = 168;
GameEngine.cursorPosY = 120;
}
else {
GameEngine.cursorPosX = 1;
GameEngine.cursorPosY = 120;
}
}
// Category 4 picks open scene 5 with cursorSize 36.
PetRegistry.enterScene(5, getSelectedCategory4Item());
GameEngine.hurdleState = 0;
GameEngine.cursorSize = 36;
if (!GameEngine.seasonFlag)
PetRegistry.cancelSelection();
}
else
GameEngine.addTextMessage(GameEngine.getString(139), 30, GameEngine.getString(135));
}
}
else if (GameEngine.infoMode) {
GameEngine.playSound(6, false);
enterFightScreen(4, getSelectedCategory4Item());
}
}
if (event == 3)
ScreenController.resetClip();
if (event == 4) {
GameEngine.paintLayer(43, 0, 0);
drawDistrictRow();
GameEngine.paintBoard(false);
}
if (event == 1) {
ScreenController.deselectById(GameEngine.currentScreen);
decrementWaitTimer();
decrementBusyTimer();
SoundRegistry.incrementDecrement();
}
}
/**
 * Same header as refreshHeaderPanel but for category 10 and fabricHitMask[4]; the arrow branch
 * here does not check keysDown[29].
 */
static void drawDistrictRow() {
int cursor = GameEngine.creatureIndex;
short bonus = PetRegistry.getEntryField(10, cursor / 5, 4);
short nameId = PetRegistry.getEntryField(10, cursor / 5, 0);
short icon = PetRegistry.getEntryField(10, cursor / 5, 1);
short frame = PetRegistry.getEntryField(10, cursor / 5, 2);
SoundRegistry.setCellValue(44, 1, 5, icon);
SoundRegistry.setCellValue(44, 1, 6, frame);
SoundRegistry.setCellText(44, 3, GameEngine.getString(nameId));
if (GameEngine.fabricHitMask[4][cursor / 5][GameEngine.fabricHitMask[4][cursor / 5].length - 1] == 0) {
String template = GameEngine.getString(587);
GameEngine.hudStrings[0] = "" + GameEngine.countCollectibles(10, cursor / 5);
GameEngine.hudStrings[1] = "" + 5;
String progress = SoundRegistry.fillTemplate(template, GameEngine.hudStrings, '%');
SoundRegistry.setCellFlag(44, 5, true);
SoundRegistry.setCellText(44, 5, progress);
SoundRegistry.setActive(44, 12, false);
SoundRegistry.setCellText(44, 4, GameEngine.getString(129));
}
else {
SoundRegistry.setCellFlag(44, 5, false);
SoundRegistry.setActive(44, 12, true);
SoundRegistry.setCellText(44, 4, GameEngine.getString(130));
}
SoundRegistry.setCellText(44, 6, "+" + bonus);
int form;
int widget;
boolean active;
if (GameEngine.creatureShow) {
if (ScreenController.isInBattle()) {
if (GameEngine.creatureIndex >= GameEngine.effectCount - 5)
GameEngine.animFrames[44][13][9] = 0;
else if (GameEngine.creatureIndex >= 5 && GameEngine.creatureIndex < 10)
GameEngine.animFrames[44][14][9] = 1;
if (GameEngine.creatureIndex < 5)
GameEngine.animFrames[44][14][9] = 0;
else if (GameEngine.creatureIndex < GameEngine.effectCount - 5 && GameEngine.creatureIndex >= GameEngine.effectCount - 10)
GameEngine.animFrames[44][13][9] = 1;
}
else {
SoundRegistry.setActive(44, 14, ScreenController.isInBattle());
form = 44;
widget = 13;
active = ScreenController.isInBattle();
SoundRegistry.setActive(form, widget, active);
}
}
else {
SoundRegistry.setActive(44, 14, !ScreenController.isInBattle());
form = 44;
widget = 13;
active = !ScreenController.isInBattle();
SoundRegistry.setActive(form, widget, active);
}
SoundRegistry.setCellValue(71, 16, 6, 11 + GameEngine.creatureIndex % 5);
SoundRegistry.setCellValue(44, 15, 6, 27 + GameEngine.creatureIndex / 5);
GameEngine.paintLayer(44, 0, 0);
}
/**
 * List screen for category 2 items from doorLayer; the header drawn on paint is the category 8
 * row.
 */
public static void handleHelpScreen(int event) {
if (event == 9) {
ScreenController.startStage(44, 45, 3, 1, 4, 5, 6, 0, 8, 9);
GameEngine.refreshTiles(8, 2, true);
GameEngine.currentMenu.dirty = true;
if (!GameEngine.creatureShow)
GameEngine.creatureIndex = 0;
else if (GameEngine.creatureShow) {
GameEngine.currentMenu.handleDrag(5, GameEngine.creatureIndex, false);
}
}
if (event == 10)
ScreenController.resetClip();
if (event == 0) {
GameEngine.formIndex = -1;
incrementWaitTimer();
incrementBusyTimer();
SoundRegistry.incrementTimer();
ScreenController.setLocked(ScreenController.indexOfId(GameEngine.currentScreen), true);
ScreenController.setHighlight(ScreenController.indexOfId(GameEngine.currentScreen));
}
if (event == 2) {
ScreenController.updateSelection();
if (GameEngine.selectPressed) {
if (!PetRegistry.hasPositive(2, getSelectedCategory2Item())
&& PetRegistry.isFilled(2, getSelectedCategory2Item()))
GameEngine.playSound(19, false);
else if (PetRegistry.hasPositive(2, getSelectedCategory2Item())
|| PetRegistry.tryConsume(2, getSelectedCategory2Item())) {
if (hasRequiredBuilding()) {
if (PetRegistry.getEntryField(2, getSelectedCategory2Item(), 5) == 1)
GameEngine.playSound(20, false);
else
GameEngine.playSound(13, false);
ScreenController.closeAll();
if (GameEngine.seasonFlag) {
if (GameEngine.levelGems == 0) {
GameEngine.cursorPosX = 168;
GameEngine.cursorPosY = 120;
}
else {
GameEngine.cursorPosX = 1;
GameEngine.cursorPosY = 120;
}
}
// Category 2 picks open scene 3 with hurdleState 1 and cursorSize 20, where categories 3 and 4 use
// 0 and 36.
PetRegistry.enterScene(3, getSelectedCategory2Item());
GameEngine.hurdleState = 1;
if (!GameEngine.seasonFlag)
PetRegistry.cancelSelection();
GameEngine.cursorSize = 20;
}
else
GameEngine.addTextMessage(GameEngine.getString(140), 32, GameEngine.getString(134));
}
}
else if (GameEngine.infoMode) {
GameEngine.playSound(6, false);
enterFightScreen(2, getSelectedCategory2Item());
}
}
if (event == 3)
ScreenController.resetClip();
if (event == 4) {
drawHabitatRow();
GameEngine.paintBoard(false);
}
if (event == 1) {
ScreenController.deselectById(GameEngine.currentScreen);
decrementWaitTimer();
decrementBusyTimer();
SoundRegistry.incrementDecrement();
}
}
/**
 * Header for category 8 with fabricHitMask[2], five entries per row.
 */
static void drawHabitatRow() {
int cursor = GameEngine.creatureIndex;
short bonus = PetRegistry.getEntryField(8, cursor / 5, 4);
short nameId = PetRegistry.getEntryField(8, cursor / 5, 0);
short icon = PetRegistry.getEntryField(8, cursor / 5, 1);
short frame = PetRegistry.getEntryField(8, cursor / 5, 2);
SoundRegistry.setCellValue(44, 1, 5, icon);
SoundRegistry.setCellValue(44, 1, 6, frame);
SoundRegistry.setCellText(44, 3, GameEngine.getString(nameId));
if (GameEngine.fabricHitMask[2][cursor / 5][GameEngine.fabricHitMask[2][cursor / 5].length - 1] == 0) {
String template = GameEngine.getString(587);
GameEngine.hudStrings[0] = "" + GameEngine.countCollectibles(8, cursor / 5);
GameEngine.hudStrings[1] = "" + 5;
String progress = SoundRegistry.fillTemplate(template, GameEngine.hudStrings, '%');
SoundRegistry.setCellFlag(44, 5, true);
SoundRegistry.setActive(44, 12, false);
SoundRegistry.setCellText(44, 5, progress);
SoundRegistry.setCellText(44, 4, GameEngine.getString(129));
}
else {
SoundRegistry.setCellFlag(44, 5, false);
SoundRegistry.setActive(44, 12, true);
SoundRegistry.setCellText(44, 4, GameEngine.getString(130));
}
SoundRegistry.setCellText(44, 6, "+" + bonus);
int form;
int widget;
boolean active;
if (GameEngine.creatureShow && !GameEngine.keysDown[29]) {
if (ScreenController.isInBattle()) {
if (GameEngine.creatureIndex >= GameEngine.effectCount - 5)
GameEngine.animFrames[44][13][9] = 0;
else if (GameEngine.creatureIndex >= 5 && GameEngine.creatureIndex < 10)
GameEngine.animFrames[44][14][9] = 1;
if (GameEngine.creatureIndex < 5)
GameEngine.animFrames[44][14][9] = 0;
else if (GameEngine.creatureIndex < GameEngine.effectCount - 5 && GameEngine.creatureIndex >= GameEngine.effectCount - 10)
GameEngine.animFrames[44][13][9] = 1;
}
else {
SoundRegistry.setActive(44, 14, ScreenController.isInBattle());
form = 44;
widget = 13;
active = ScreenController.isInBattle();
SoundRegistry.setActive(form, widget, active);
}
}
else {
SoundRegistry.setActive(44, 14, !ScreenController.isInBattle());
form = 44;
widget = 13;
active = !ScreenController.isInBattle();
SoundRegistry.setActive(form, widget, active);
}
SoundRegistry.setCellValue(71, 16, 6, 11 + GameEngine.creatureIndex % 5);
SoundRegistry.setCellValue(44, 15, 6, 27 + GameEngine.creatureIndex / 5);
GameEngine.paintLayer(44, 0, 0);
}
/**
 * Tiers 0 to 2 read viewBounds rows 14 to 16, and any other tier gives -1. This is the amount
 * shown on each tier button and passed as the second argument of hasEnough and tryBuy.
 */
private static int getStatIndex(int tier) {
switch (tier) {
case 0:
return GameEngine.viewBounds[14][0];
case 1:
return GameEngine.viewBounds[15][0];
case 2:
return GameEngine.viewBounds[16][0];
default:
return -1;
}
}
/**
 * While seasonFlag is set, slides the view toward x seasonTimer by 12 per call, with y held at 0.
 */
static void updateViewportScroll() {
if (GameEngine.seasonFlag) {
GameEngine.achievementsUnlocked[0] = true;
int dx = GameEngine.seasonTimer - GameEngine.cameraOffsetX;
int dy = 0 - GameEngine.cameraOffsetY;
int step = 12;
if (dx < 0)
step = -12;
// Within 12 of the target the step becomes 0 and the view jumps there; from 100 toward 160 the
// view moves to 112, 124, 136, 148, then 160.
if (dx <= step && dx >= 0 - step)
step = 0;
int newX;
setViewportOffset(newX = step != 0 ? GameEngine.cameraOffsetX + step : GameEngine.seasonTimer, 0);
// nonzero when the viewport was clamped before reaching the requested position
int clamped = GameEngine.cameraOffsetX == newX && GameEngine.cameraOffsetY == 0 ? 0 : 1;
// The slide ends when the starting distance is within seasonIndex, when the jump was taken, or
// when clamping kept the view from where it was sent. seasonFlag is then cleared and the target is
// set once more.
if (Math.abs(dx) <= GameEngine.seasonIndex && Math.abs(dy) <= GameEngine.seasonIndex || step == 0 || clamped != 0) {
GameEngine.seasonFlag = false;
// In cursor row 1 with widgets 10 and 9 of form 3 active, the cursor x resets to CELL_WIDTH.
if (GameEngine.cursorY == 1 && SoundRegistry.isCellActive(3, 10) && SoundRegistry.isCellActive(3, 9))
GameEngine.cursorPosX = GameEngine.CELL_WIDTH;
setViewportOffset(GameEngine.seasonTimer, 0);
}
}
}
/**
 * Positions are fixed point with 8 fractional bits and velocity is in units per second; with
 * velocity -60 and frameDelta 50, y moves by -60*12800/1000 = -768, which is 3 pixels up.
 */
static void updateActiveTimers() {
for (int i = 0; i < 7; i++) {
if (GameEngine.sceneOffsets[i] > 0) {
// Lifetime drops by the frame time; once it is 0 or less the slot stops moving and is free again.
GameEngine.sceneOffsets[i] -= GameEngine.frameCount;
int velocityX = GameEngine.objectStates[i];
int velocityY = GameEngine.objectTimers[i];
GameEngine.objectSchedules[i] += velocityX * (GameEngine.frameCount << 8) / 1000;
GameEngine.objectTargets[i] += velocityY * (GameEngine.frameCount << 8) / 1000;
}
}
}
/**
 * Five entries per row, in doorLayer columns 5 to 9.
 */
static int getSelectedCategory2Item() {
int row = GameEngine.selectedSlot / 5;
int column = 5 + GameEngine.selectedSlot % 5;
return GameEngine.doorLayer[row][column];
}
/**
 * Confirmation on form 23 with strings 580 to 583.
 */
public static void handleConfirmScreen(int event, int key) {
if (event == 0) {
ScreenController.setLocked(8, true);
PetRegistry.registerSecondaryKeys();
SoundRegistry.setCellText(23, 6, GameEngine.getString(580));
SoundRegistry.setCellText(23, 7, GameEngine.getString(581));
SoundRegistry.setCellText(23, 2, GameEngine.getString(583));
SoundRegistry.setCellText(23, 3, GameEngine.getString(582));
}
if (event == 5) {
switch (key) {
// Key 4 passes id 8 with false and, with keysDown[16] held, registers the primary keys and
// returns.
case 4:
GameEngine.applyKeyStateDetailed(8, false, false, 0);
if (GameEngine.keysDown[16]) {
PetRegistry.registerPrimaryKeys();
return;
}
break;
case 5:
// Key 5 passes id 8 with true. Unless keysDown[3] holds, the first held key other than 38 becomes
// activeKey before showPending and note 584.
GameEngine.applyKeyStateDetailed(8, true, false, 0);
if (!GameEngine.keysDown[3]) {
for (int i = 0; i < GameEngine.KEY_COUNT; i++) {
if (GameEngine.keysDown[i] && i != 38) {
GameEngine.activeKey = i;
break;
}
}
}
PetRegistry.showPending();
GameEngine.addTextNote(GameEngine.getString(584), 29);
break;
default:
break;
}
}
}
/**
 * Rates 0 and 1 spend stat 0 for stat 1 and rates 2 and 3 do the reverse, only when the balance
 * covers the cost; rate 0 of {100, 5} with 250 in stat 0 leaves 150 and adds 5 to stat 1. Any
 * other rate buys nothing.
 */
static void tryPurchase(int rate) {
// The failure message names the currency with string 67 in mode 0 and 69 otherwise, the other name
// of the pair updateCurrencyLabels shows.
String currencyName = GameEngine.getString(GameEngine.currencyMode == 0 ? 67 : 69);
int bought;
switch (rate) {
case 0:
case 1:
if (ScreenController.getStat(0) >= GameEngine.exchangeRates[rate][0]) {
GameEngine.applyStat(0, -GameEngine.exchangeRates[rate][0], true);
GameEngine.applyStat(1, GameEngine.exchangeRates[rate][1], true);
bought = 1;
break;
}
bought = 0;
break;
case 2:
case 3:
if (ScreenController.getStat(1) >= GameEngine.exchangeRates[rate][0]) {
GameEngine.applyStat(1, -GameEngine.exchangeRates[rate][0], true);
GameEngine.applyStat(0, GameEngine.exchangeRates[rate][1], true);
bought = 1;
break;
}
bought = 0;
break;
default:
bought = 0;
break;
}
if (bought != 0) {
int gainMode = GameEngine.currencyMode == 0 ? 1 : 0;
GameEngine.hudStrings[0] = SoundRegistry.buildLabel(GameEngine.exchangeRates[rate][1], gainMode);
// Slot 1 is emptied so a second marker in string 589 gets no stale text.
GameEngine.hudStrings[1] = "";
GameEngine.addMessageCode(0, SoundRegistry.fillTemplate(GameEngine.getString(589), GameEngine.hudStrings, '%'), -1);
GameEngine.playSound(20, false);
updateCurrencyLabels();
return;
}
GameEngine.hudStrings[0] = currencyName;
String message = SoundRegistry.fillTemplate(GameEngine.getString(588), GameEngine.hudStrings, '%');
GameEngine.playSound(19, false);
GameEngine.playSound(19, false);
GameEngine.queueMessage(0, message, -1, null);
}
/**
 * Same as confirmPetSelection, but for the slot's type 6 holder, node type 9 and findChildNode
 * kind 2; the counts are still category 2.
 */
static void confirmPetTransfer() {
int itemId = GameEngine.cursorX;
GameEngine.clearKeyState();
GameEngine.formState = -1;
GameEngine.creatureShow = false;
GameEngine.achievementsUnlocked[0] = true;
PetRegistry.incrementAndAction(2, itemId);
TreeNode node;
if ((node = PetRegistry.findChildNode(GameEngine.levelGems, GameEngine.eatenGems, 2)).values[1] == 0) {
int area = GameEngine.levelGems;
int slot = GameEngine.eatenGems;
TreeNode slotNode = PetRegistry.getRootNode().children[area].children[0].children[slot];
TreeNode holder = null;
for (int i = 0; i < slotNode.childCount; i++) {
if (slotNode.children[i].type == 6)
holder = slotNode.children[i];
}
TreeNode item;
(item = new TreeNode()).type = 9;
item.values = new int[2];
item.values[0] = TreeNode.maxValueOfType(GameEngine.actionTree, 9) + 1;
item.values[1] = itemId;
holder.addChild(item);
holder.values[1] = 1;
GameEngine.playSound(11, false);
}
else {
GameEngine.playSound(11, false);
PetRegistry.decrementCount(2, node.children[0].values[1]);
GameEngine.incrementCount(2, node.children[0].values[1]);
node.children[0].values[1] = itemId;
}
PetRegistry.updateCameraFocus();
PetRegistry.checkAchievement(6, 0);
ScreenController.triggerEvents(38, 2, PetRegistry.getEntryField(2, itemId, 14), -1);
PetRegistry.finishTurn();
}
/**
 * Bonus card on form 66: bonusType 0 to 6 picks the icon and string 485 + type, and growthTable
 * fields 1 and 2 give the two rewards. Any other type leaves the icon at -1.
 */
public static void handleBonusScreen(int event, int key) {
if (event == 0) {
ScreenController.setLocked(ScreenController.indexOfId(GameEngine.currentScreen), true);
SoundRegistry.setCellValue(66, 2, 5, 7);
int icon = -1;
switch (GameEngine.bonusType) {
case 0:
icon = 32;
break;
case 1:
icon = 42;
break;
case 2:
icon = 38;
break;
case 3:
icon = 20;
break;
case 4:
icon = 39;
break;
case 5:
icon = 41;
break;
case 6:
icon = 40;
break;
default:
break;
}
SoundRegistry.setCellValue(66, 2, 6, icon);
SoundRegistry.setCellText(66, 1, GameEngine.getString(485 + GameEngine.bonusType));
SoundRegistry.setCellText(66, 5, "+" + GameEngine.growthTable[GameEngine.bonusType][1]);
SoundRegistry.setCellText(66, 6, "+" + GameEngine.growthTable[GameEngine.bonusType][2]);
GameEngine.playerState = 0;
// Panel 47 and cells 0 and 1 of form 4 change here on open, and event 1 reverses them.
GameEngine.applyKeyStateDetailed(47, false, false, 0);
SoundRegistry.setCellHidden(4, 1, false);
SoundRegistry.setCellHidden(4, 0, false);
}
// Unless npcDone is set with score 1, the card times out after 4000 ms, or at once when the cursor
// row leaves 1; widgets 10 and 9 of form 3 stay disabled meanwhile.
if (event == 2 && (!GameEngine.npcDone || GameEngine.score != 1)) {
if (GameEngine.playerState < 4000)
GameEngine.playerState += GameEngine.frameCount;
else
openHomeScreen();
if (GameEngine.cursorY != 1)
openHomeScreen();
SoundRegistry.setCellEnabledOn(3, 10, false);
SoundRegistry.setCellEnabledOn(3, 9, false);
}
if (event == 1) {
short x = GameEngine.animFrames[66][0][2];
short y = GameEngine.animFrames[66][0][3];
int firstReward = GameEngine.growthTable[GameEngine.bonusType][1];
int secondReward = GameEngine.growthTable[GameEngine.bonusType][2];
// Only positive rewards fly out: type 0 to the right of widget 0 and type 2 to its left, 25 above
// it.
if (firstReward > 0)
Actor.spawnShot(1, 0, firstReward, x + 50, y - 25, 1000, 0, true);
if (secondReward > 0)
Actor.spawnShot(1, 2, secondReward, x - 50, y - 25, 1000, 0, true);
PetRegistry.bumpVersion();
PetRegistry.bumpStateCounter();
// Panel 47 returns only when neither keysDown[1] nor keysDown[2] holds.
if (!GameEngine.keysDown[1] && !GameEngine.keysDown[2])
GameEngine.applyKeyStateDetailed(47, true, false, 0);
SoundRegistry.setCellHidden(4, 1, true);
SoundRegistry.setCellHidden(4, 0, true);
}
}
/**
 * Completion card on form 55 for row completedIndex of the finished category's table: 0 wallLayer,
 * 1 ladderLayer, 2 doorLayer, 3 spikeLayer, 4 coinLayer. Column 4 is the stat 2 reward, paid here
 * on open, and column 0 is a name string placed after string 84, except for category 0, which
 * shows a space.
 */
public static void handleResultsScreen(int event, int key) {
if (event == 0) {
ScreenController.setLocked(ScreenController.indexOfId(GameEngine.currentScreen), true);
ScreenController.setHighlight(ScreenController.indexOfId(GameEngine.currentScreen));
incrementBusyTimer();
SoundRegistry.incrementTimer();
incrementWaitTimer();
GameEngine.playSound(-1, false);
switch (GameEngine.completedCategory) {
case 0: {
SoundRegistry.setActive(55, 9, false);
SoundRegistry.setActive(55, 10, false);
SoundRegistry.setActive(55, 11, false);
SoundRegistry.setActive(55, 12, false);
SoundRegistry.setActive(55, 13, false);
SoundRegistry.setActive(55, 14, true);
SoundRegistry.setActive(55, 15, true);
SoundRegistry.setActive(55, 16, true);
SoundRegistry.setActive(55, 17, true);
SoundRegistry.setActive(55, 18, true);
SoundRegistry.setActive(55, 19, true);
// Categories 0 and 1 show six and four items in widgets from 14 (column + 9); categories 2 to 4
// show five items in widgets 9 to 13 (column + 4).
for (int column = 5; column <= 10; column++) {
short icon = PetRegistry.getEntryField(GameEngine.completedCategory, GameEngine.wallLayer[GameEngine.completedIndex][column], 8);
short frame = PetRegistry.getEntryField(GameEngine.completedCategory, GameEngine.wallLayer[GameEngine.completedIndex][column], 9);
SoundRegistry.setCellValue(55, column + 9, 5, icon);
SoundRegistry.setCellValue(55, column + 9, 6, frame);
}
SoundRegistry.setCellText(55, 4, " ");
SoundRegistry.setCellText(55, 7, "+" + GameEngine.wallLayer[GameEngine.completedIndex][4]);
GameEngine.applyStat(2, GameEngine.wallLayer[GameEngine.completedIndex][4], true);
break;
}
case 1: {
SoundRegistry.setActive(55, 9, false);
SoundRegistry.setActive(55, 10, false);
SoundRegistry.setActive(55, 11, false);
SoundRegistry.setActive(55, 12, false);
SoundRegistry.setActive(55, 13, false);
SoundRegistry.setActive(55, 14, true);
SoundRegistry.setActive(55, 15, true);
SoundRegistry.setActive(55, 16, true);
SoundRegistry.setActive(55, 17, true);
SoundRegistry.setActive(55, 18, false);
SoundRegistry.setActive(55, 19, false);
for (int column = 5; column <= 8; column++) {
short icon = PetRegistry.getEntryField(GameEngine.completedCategory, GameEngine.ladderLayer[GameEngine.completedIndex][column], 8);
short frame = PetRegistry.getEntryField(GameEngine.completedCategory, GameEngine.ladderLayer[GameEngine.completedIndex][column], 9);
SoundRegistry.setCellValue(55, column + 9, 5, icon);
SoundRegistry.setCellValue(55, column + 9, 6, frame);
}
SoundRegistry.setCellText(55, 4, GameEngine.getString(84) + GameEngine.getString(GameEngine.ladderLayer[GameEngine.completedIndex][0]));
SoundRegistry.setCellText(55, 7, "+" + GameEngine.ladderLayer[GameEngine.completedIndex][4]);
GameEngine.applyStat(2, GameEngine.ladderLayer[GameEngine.completedIndex][4], true);
break;
}
case 2: {
SoundRegistry.setActive(55, 9, true);
SoundRegistry.setActive(55, 10, true);
SoundRegistry.setActive(55, 11, true);
SoundRegistry.setActive(55, 12, true);
SoundRegistry.setActive(55, 13, true);
SoundRegistry.setActive(55, 14, false);
SoundRegistry.setActive(55, 15, false);
SoundRegistry.setActive(55, 16, false);
SoundRegistry.setActive(55, 17, false);
SoundRegistry.setActive(55, 18, false);
SoundRegistry.setActive(55, 19, false);
for (int column = 5; column <= 9; column++) {
short icon = PetRegistry.getEntryField(GameEngine.completedCategory, GameEngine.doorLayer[GameEngine.completedIndex][column], 8);
short frame = PetRegistry.getEntryField(GameEngine.completedCategory, GameEngine.doorLayer[GameEngine.completedIndex][column], 9);
SoundRegistry.setCellValue(55, column + 4, 5, icon);
SoundRegistry.setCellValue(55, column + 4, 6, frame);
}
SoundRegistry.setCellText(55, 4, GameEngine.getString(84) + GameEngine.getString(GameEngine.doorLayer[GameEngine.completedIndex][0]));
SoundRegistry.setCellText(55, 7, "+" + GameEngine.doorLayer[GameEngine.completedIndex][4]);
GameEngine.applyStat(2, GameEngine.doorLayer[GameEngine.completedIndex][4], true);
break;
}
case 3: {
SoundRegistry.setActive(55, 9, true);
SoundRegistry.setActive(55, 10, true);
SoundRegistry.setActive(55, 11, true);
SoundRegistry.setActive(55, 12, true);
SoundRegistry.setActive(55, 13, true);
SoundRegistry.setActive(55, 14, false);
SoundRegistry.setActive(55, 15, false);
SoundRegistry.setActive(55, 16, false);
SoundRegistry.setActive(55, 17, false);
SoundRegistry.setActive(55, 18, false);
SoundRegistry.setActive(55, 19, false);
for (int column = 5; column <= 9; column++) {
short icon = PetRegistry.getEntryField(GameEngine.completedCategory, GameEngine.spikeLayer[GameEngine.completedIndex][column], 8);
short frame = PetRegistry.getEntryField(GameEngine.completedCategory, GameEngine.spikeLayer[GameEngine.completedIndex][column], 9);
SoundRegistry.setCellValue(55, column + 4, 5, icon);
SoundRegistry.setCellValue(55, column + 4, 6, frame);
}
SoundRegistry.setCellText(55, 4, GameEngine.getString(84) + GameEngine.getString(GameEngine.spikeLayer[GameEngine.completedIndex][0]));
SoundRegistry.setCellText(55, 7, "+" + GameEngine.spikeLayer[GameEngine.completedIndex][4]);
GameEngine.applyStat(2, GameEngine.spikeLayer[GameEngine.completedIndex][4], true);
break;
}
case 4: {
SoundRegistry.setActive(55, 9, true);
SoundRegistry.setActive(55, 10, true);
SoundRegistry.setActive(55, 11, true);
SoundRegistry.setActive(55, 12, true);
SoundRegistry.setActive(55, 13, true);
SoundRegistry.setActive(55, 14, false);
SoundRegistry.setActive(55, 15, false);
SoundRegistry.setActive(55, 16, false);
SoundRegistry.setActive(55, 17, false);
SoundRegistry.setActive(55, 18, false);
SoundRegistry.setActive(55, 19, false);
for (int column = 5; column <= 9; column++) {
short icon = PetRegistry.getEntryField(GameEngine.completedCategory, GameEngine.coinLayer[GameEngine.completedIndex][column], 8);
short frame = PetRegistry.getEntryField(GameEngine.completedCategory, GameEngine.coinLayer[GameEngine.completedIndex][column], 9);
SoundRegistry.setCellValue(55, column + 4, 5, icon);
SoundRegistry.setCellValue(55, column + 4, 6, frame);
}
SoundRegistry.setCellText(55, 4, GameEngine.getString(84) + GameEngine.getString(GameEngine.coinLayer[GameEngine.completedIndex][0]));
SoundRegistry.setCellText(55, 7, "+" + GameEngine.coinLayer[GameEngine.completedIndex][4]);
GameEngine.applyStat(2, GameEngine.coinLayer[GameEngine.completedIndex][4], true);
break;
}
default:
break;
}
GameEngine.playerState = 0;
}
if (event == 2) {
if (GameEngine.playerState >= 1000)
SoundRegistry.setCellFlag(55, 5, (System.currentTimeMillis() & 0x200L) != 0L);
else
GameEngine.playerState += GameEngine.frameCount;
}
// Key 20 or a confirm state closes it; event 1 passes id 19 with false.
if (event == 5 && (key == 20 || GameEngine.formState == 11 || GameEngine.formState == 5)) {
GameEngine.playSound(6, false);
ScreenController.deselectById(GameEngine.currentScreen);
GameEngine.formState = -1;
GameEngine.clearKeyState();
}
if (event == 1) {
GameEngine.applyKeyStateDetailed(19, false, false, 0);
decrementBusyTimer();
SoundRegistry.incrementDecrement();
decrementWaitTimer();
}
}
public static void incrementBusyTimer() {
GameEngine.busyCount++;
}
public static void handleStatsSummaryScreen(int event, int key) {
// Event 9 shows up to three queued unlocks from essenceValues, and one or two entries shift
// listOffset by a third or a sixth of levelThemes[2]. If more remain, another page is counted and
// id 38 is hidden; otherwise the queue empties. With resX 5, the first pass shows 0 to 2 and the
// next shows 3 and 4.
if (event == 9) {
GameEngine.creatureShow = false;
ScreenController.startStage(50, 54, 0, 3, -1, 2, -1, -1, -1, -1);
ScreenController.resetLevel();
int shown;
for (shown = 0; shown < 3 && GameEngine.unlockIndex < GameEngine.resX; shown++) {
ScreenController.addEffect(GameEngine.essenceValues[GameEngine.unlockIndex][0], GameEngine.essenceValues[GameEngine.unlockIndex][1], true);
GameEngine.unlockIndex++;
}
if (shown == 1)
GameEngine.listOffset += GameEngine.levelThemes[2] / 3;
else if (shown == 2)
GameEngine.listOffset += GameEngine.levelThemes[2] / 6;
if (GameEngine.unlockIndex < GameEngine.resX) {
GameEngine.unlockPages++;
ScreenController.resetEvents();
GameEngine.applyKeyStateDetailed(38, false, false, 0);
}
else {
GameEngine.unlockIndex = 0;
GameEngine.resX = 0;
}
}
// Only when frameSpeed is 0: the main menu opens unless keysDown[1] or keysDown[2] holds, and the
// shop opens either way.
if (event == 10 && GameEngine.frameSpeed == 0) {
if (!GameEngine.keysDown[1] && !GameEngine.keysDown[2])
ScreenController.showMainMenu();
ScreenController.openShop();
}
if (event == 0) {
GameEngine.applyKeyState(48, false, false);
GameEngine.applyKeyState(49, false, false);
GameEngine.playerState = 0;
ScreenController.setLocked(ScreenController.indexOfId(GameEngine.currentScreen), true);
ScreenController.setHighlight(ScreenController.indexOfId(GameEngine.currentScreen));
GameEngine.drawLevelInfo();
// The level shown is one above levelForScore of stat 2.
int level = GameEngine.levelForScore(ScreenController.getStat(2));
SoundRegistry.setCellText(49, 7, "" + (level + 1));
SoundPlayer.refreshSound();
GameEngine.playSound(16, false);
// Opening raises waitCount twice, busyCount once and the SoundRegistry timer once; event 1 lowers
// the same ones.
incrementWaitTimer();
incrementBusyTimer();
incrementWaitTimer();
SoundRegistry.incrementTimer();
}
if (event == 1) {
decrementWaitTimer();
decrementBusyTimer();
decrementWaitTimer();
SoundRegistry.incrementDecrement();
}
if (event == 2) {
ScreenController.updateSelection();
if (GameEngine.playerState >= 1000)
SoundRegistry.setCellFlag(49, 8, (System.currentTimeMillis() & 0x200L) != 0L);
else
GameEngine.playerState += GameEngine.frameCount;
}
if (event == 4)
GameEngine.paintBoard(false);
if (event == 5 && (key == 11 || GameEngine.formState == 11 || GameEngine.formState == 5)) {
ScreenController.deselectById(GameEngine.currentScreen);
GameEngine.playSound(6, false);
GameEngine.formState = -1;
GameEngine.clearKeyState();
}
}
/**
 * Spreads the visible rows of form 14 when some are hidden. rowSpacing is the y gap between the
 * first widgets of rows 0 and 1, and half of it is added per hidden row so the list stays centred:
 * spacing 40 with two of four rows visible puts them at top + 40 and top + 80. Each row's seven
 * widgets keep their offsets from the row's first widget in animOffsets.
 */
private static void layoutSelectionRows() {
if (GameEngine.routeIndex < GameEngine.routeColor.length) {
int rowSpacing;
int topMargin = (rowSpacing = GameEngine.animFrames[14][9][3] - GameEngine.animFrames[14][2][3]) / 2 * (GameEngine.routeColor.length - GameEngine.routeIndex);
short top = GameEngine.animFrames[14][2][3];
for (int row = 0; row < GameEngine.routeIndex; row++) {
for (int widget = 0; widget < 7; widget++) {
int offset = GameEngine.animOffsets[14][GameEngine.routeColor[row] + widget][3] - GameEngine.animOffsets[14][GameEngine.routeColor[row]][3];
SoundRegistry.setCellValue(14, GameEngine.routeColor[row] + widget, 3, top + rowSpacing * row + topMargin + offset);
}
}
}
}
public static void handleSceneScreen(int event, int key) {
if (event == 0) {
ScreenController.setLocked(ScreenController.indexOfId(GameEngine.currentScreen), true);
ScreenController.setHighlight(ScreenController.indexOfId(GameEngine.currentScreen));
incrementBusyTimer();
SoundRegistry.incrementTimer();
incrementWaitTimer();
GameEngine.soundDirty = true;
}
if (event == 1) {
decrementBusyTimer();
SoundRegistry.incrementDecrement();
decrementWaitTimer();
}
// sceneTimer grows on each update in mode 1, and the panel closes once it passes 3000 ms in
// battle.
if (event == 2 && GameEngine.sceneViewMode == 1 && (GameEngine.sceneTimer += GameEngine.frameCount) > 3000 && ScreenController.isInBattle())
GameEngine.applyKeyStateDetailed(32, false, false, 0);
// soundDirty is set while keysDown[3] holds or outside battle; otherwise it is cleared once no
// mapHeight countdown is running.
if (event == 4) {
if (!GameEngine.keysDown[3] && GameEngine.mapHeight < 0)
GameEngine.soundDirty = false;
if (GameEngine.keysDown[3] || !ScreenController.isInBattle())
GameEngine.soundDirty = true;
if (GameEngine.mapHeight >= 0)
GameEngine.mapHeight--;
}
if (event == 5) {
int action = key;
// Mode 1 in battle ignores every key.
if (GameEngine.sceneViewMode == 1 && ScreenController.isInBattle())
action = -1;
switch (action) {
case 11:
GameEngine.playSound(7, false);
GameEngine.applyKeyStateDetailed(32, false, false, 0);
return;
// Key 12 saves the camera x and the cursor position into cutsceneStep, enemyCount and enemyTimer
// before beginLevel. Pet field 8 picks the mode 1 or 0, and any other value starts nothing.
case 12: {
GameEngine.playSound(6, false);
GameEngine.previousForm = GameEngine.formCount;
TreeNode pet = PetRegistry.findChildNode(GameEngine.levelGems, GameEngine.eatenGems, 0).children[0];
GameEngine.cutsceneStep = GameEngine.cameraOffsetX;
GameEngine.enemyCount = GameEngine.cursorPosX;
GameEngine.enemyTimer = GameEngine.cursorPosY;
if (pet.values[8] == 1)
PetRegistry.beginLevel(GameEngine.spawnIndex, 1);
else if (pet.values[8] == 0)
PetRegistry.beginLevel(GameEngine.spawnIndex, 0);
GameEngine.applyKeyStateDetailed(32, false, false, 0);
return;
}
// Key 15 asks about the pet's item using string 88, the item's name and '?', with code 36.
case 15: {
GameEngine.playSound(19, false);
for (int i = 0; i < GameEngine.KEY_COUNT; i++) {
if (GameEngine.keysDown[i] && i != 38) {
GameEngine.activeKey = i;
break;
}
}
PetRegistry.showPending();
TreeNode pet = PetRegistry.findChildNode(GameEngine.levelGems, GameEngine.eatenGems, 0).children[0];
GameEngine.addMessageCode(1, GameEngine.getString(88) + GameEngine.getString(PetRegistry.getEntryField(4, pet.values[10], 0)) + "?", 36);
if (GameEngine.formState == 18)
GameEngine.formState = -1;
break;
}
default:
break;
}
}
}
/**
 * Clamping applies in every mode except 1. The view is held within viewport, whose third and
 * fourth entries act as width and height, not as right and bottom.
 */
static void setViewportOffset(int x, int y) {
GameEngine.cameraOffsetX = x;
GameEngine.cameraOffsetY = y;
// Cursor row 1 leaves the offset unclamped.
if (GameEngine.cursorY != 1) {
GameEngine.cameraOffsetX = Math.max(GameEngine.cameraOffsetX, GameEngine.pathIndices[0]);
GameEngine.cameraOffsetY = Math.max(GameEngine.cameraOffsetY, GameEngine.pathIndices[1]);
// right is the far edge of a 240-wide view, measured from the bounds origin; for example cameraX
// 300 with origin 0 gives 540, so with a bound width of 500 the view is pulled back by 40.
int right = GameEngine.cameraOffsetX - GameEngine.pathIndices[0] + 240;
int bottom = GameEngine.cameraOffsetY - GameEngine.pathIndices[1] + 320;
int overflowX = right - GameEngine.pathIndices[2];
int overflowY = bottom - GameEngine.pathIndices[3];
int reachedEdge = overflowX < 0 && right > GameEngine.GRID_COLUMNS ? 1 : 0;
if ((GameEngine.formState == 11 || GameEngine.formState == 5) && reachedEdge != 0)
GameEngine.playSound(-1, false);
// The origin clamp comes first and the far-edge pull-back second, so bounds narrower than 240 end
// left of the origin: width 200 at origin 0 puts cameraOffsetX at -40.
if (overflowX > 0)
GameEngine.cameraOffsetX -= overflowX;
if (overflowY > 0)
GameEngine.cameraOffsetY -= overflowY;
}
}
/**
 * Completion percent on form 58. total counts every lockable entry of categories 1, 0, 4 and 2,
 * plus three per pet row and the lengths of itemLayer, bgLayer and waterLayer. done counts owned
 * and available entries plus units weighted 1, 2 and 3 by type, matching the three per pet in
 * total.
 */
public static void handleProgressScreen(int event, int key) {
if (event == 0) {
ScreenController.setLocked(ScreenController.indexOfId(GameEngine.currentScreen), true);
incrementBusyTimer();
SoundRegistry.incrementTimer();
incrementWaitTimer();
int owned1 = PetRegistry.countLocked(1);
int owned0 = PetRegistry.countLocked(0);
int owned4 = PetRegistry.countLocked(4);
int owned2 = PetRegistry.countLocked(2);
int lockedTotal1 = PetRegistry.categoryOf(1, 1);
int lockedTotal0 = PetRegistry.categoryOf(0, 1);
int lockedTotal4 = PetRegistry.categoryOf(4, 1);
int lockedTotal2 = PetRegistry.categoryOf(2, 1);
int locked1 = PetRegistry.categoryOf(1, 0);
int locked0 = PetRegistry.categoryOf(0, 0);
int locked4 = PetRegistry.categoryOf(4, 0);
int locked2 = PetRegistry.categoryOf(2, 0);
int total = lockedTotal1 + lockedTotal0 + lockedTotal4 + lockedTotal2
+ (short) (GameEngine.itemLayer.length + 3 * (GameEngine.levelTiles.length - 1) + GameEngine.bgLayer.length + GameEngine.waterLayer.length);
int done = owned1 + owned0 + owned4 + owned2 - (locked1 + locked0 + locked4 + locked2)
+ (PetRegistry.countAvailable2(0) + PetRegistry.countAvailable2(4) + GameEngine.countUnitsOfType(0)
+ (GameEngine.countUnitsOfType(1) << 1) + GameEngine.countUnitsOfType(2) * 3 + PetRegistry.countAvailable2(2));
GameEngine.applyKeyStateDetailed(38, false, false, 0);
// Integer percent, truncated, so 37 of 120 gives 30.
short percent = (short) (done * 100 / total);
SoundRegistry.clampCell(58, 35, percent);
String percentTemplate = GameEngine.getString(590);
GameEngine.hudStrings[0] = "" + percent;
SoundRegistry.setCellText(58, 36, SoundRegistry.fillTemplate(percentTemplate, GameEngine.hudStrings, 'X'));
String template1 = GameEngine.getString(587);
// The three unit lines count units of types 0 to 2, types 1 and 2, and type 2 alone, each over
// levelTiles.length - 1.
GameEngine.hudStrings[0] = "" + (GameEngine.countUnitsOfType(0) + GameEngine.countUnitsOfType(1) + GameEngine.countUnitsOfType(2));
GameEngine.hudStrings[1] = "" + (GameEngine.levelTiles.length - 1);
SoundRegistry.setCellText(58, 28, SoundRegistry.fillTemplate(template1, GameEngine.hudStrings, '%'));
String template2 = GameEngine.getString(587);
GameEngine.hudStrings[0] = "" + (GameEngine.countUnitsOfType(1) + GameEngine.countUnitsOfType(2));
GameEngine.hudStrings[1] = "" + (GameEngine.levelTiles.length - 1);
SoundRegistry.setCellText(58, 29, SoundRegistry.fillTemplate(template2, GameEngine.hudStrings, '%'));
String template3 = GameEngine.getString(587);
GameEngine.hudStrings[0] = "" + GameEngine.countUnitsOfType(2);
GameEngine.hudStrings[1] = "" + (GameEngine.levelTiles.length - 1);
SoundRegistry.setCellText(58, 30, SoundRegistry.fillTemplate(template3, GameEngine.hudStrings, '%'));
String template4 = GameEngine.getString(587);
GameEngine.hudStrings[0] = "" + PetRegistry.countAvailable2(0);
GameEngine.hudStrings[1] = "" + GameEngine.itemLayer.length;
SoundRegistry.setCellText(58, 31, SoundRegistry.fillTemplate(template4, GameEngine.hudStrings, '%'));
String template5 = GameEngine.getString(587);
GameEngine.hudStrings[0] = "" + PetRegistry.countAvailable2(4);
GameEngine.hudStrings[1] = "" + GameEngine.waterLayer.length;
SoundRegistry.setCellText(58, 32, SoundRegistry.fillTemplate(template5, GameEngine.hudStrings, '%'));
String template6 = GameEngine.getString(587);
GameEngine.hudStrings[0] = "" + PetRegistry.countAvailable2(2);
GameEngine.hudStrings[1] = "" + GameEngine.bgLayer.length;
SoundRegistry.setCellText(58, 33, SoundRegistry.fillTemplate(template6, GameEngine.hudStrings, '%'));
GameEngine.playerState = 0;
GameEngine.soundDirty = true;
ScreenController.resetEvents();
}
// Closing clears statsScrolled, hides 33 and shows 38.
if (event == 1) {
GameEngine.statsScrolled = false;
GameEngine.applyKeyStateDetailed(33, false, false, 0);
GameEngine.applyKeyStateDetailed(38, true, false, 0);
decrementBusyTimer();
SoundRegistry.incrementDecrement();
decrementWaitTimer();
}
if (event == 2 && (GameEngine.firePressed || GameEngine.isClicked()))
GameEngine.statsScrolled = true;
if (event == 4)
GameEngine.soundDirty = false;
if (event == 5) {
switch (key) {
// Key 38 closes and shows 47; key 39 pauses updates.
case 38:
GameEngine.playSound(7, false);
ScreenController.deselectById(GameEngine.currentScreen);
GameEngine.applyKeyStateDetailed(47, true, false, 0);
return;
case 39:
PetRegistry.pauseUpdates();
break;
default:
break;
}
}
}
/**
 * Clears the highlight on the setup list button formList[formCount], so formCount must index that
 * list. The name comes from cash string 3, or from string 4 when 3 is empty or a single space.
 */
public static void handleNameScreen(int event, int key) {
if (event == 0) {
SoundRegistry.setCellSelected(14, GameEngine.formList[GameEngine.formCount], false);
GameEngine.inputCursor = 0;
GameEngine.inputLength = 0;
ScreenController.setLocked(9, true);
ScreenController.setHighlight(9);
String name;
if (SoundRegistry.isEmpty(name = GameEngine.getCashString(3)) || name.equals(" "))
name = GameEngine.getCashString(4);
SoundRegistry.setCellText(22, 3, name);
GameEngine.playSound(6, false);
}
if (event == 5) {
switch (key) {
case 4:
ScreenController.deselectById(GameEngine.currentScreen);
ScreenController.advancePage();
break;
default:
break;
}
}
}
/**
 * Acts on a key from the task screen after noting the first held key other than 38 in activeKey.
 */
private static void handleMenuAction(int key) {
for (int i = 0; i < GameEngine.KEY_COUNT; i++) {
if (GameEngine.keysDown[i] && i != 38) {
GameEngine.activeKey = i;
break;
}
}
PetRegistry.showPending();
switch (key) {
case 9:
// Key 9 runs only while widget 9 of form 41 is active and dispatches on field 10 of the task's
// unit state. Values 0 to 3 and 11 open list 40 on a town tab, 4, 9 and 12 jump to a pet, 6 opens
// 39, and 8 opens 33.
if (SoundRegistry.isCellActive(41, 9)) {
resetCurrentItemTimer();
int task = GameEngine.selectedTask;
GameEngine.editing = true;
switch (GameEngine.unitStates[task][10]) {
case 0:
GameEngine.applyKeyStateDetailed(40, true, false, 0);
SoundRegistry.setActive(71, 1 + GameEngine.listMode, true);
GameEngine.creatureShow = true;
SoundRegistry.incrementDecrement();
ScreenController.selectTownTab(0);
// listTitle and listCategory set the category the list shows; in the other list cases statusTimer
// becomes the index in formList of the button to focus.
GameEngine.listTitle = GameEngine.findUnusedIndex(0);
GameEngine.listCategory = 0;
break;
case 1:
resetCurrentItemTimer();
decrementBusyTimer();
GameEngine.applyKeyStateDetailed(47, false, false, 0);
GameEngine.applyKeyStateDetailed(40, true, false, 0);
ScreenController.selectTownTab(1);
PetRegistry.showPending();
GameEngine.statusTimer = PetRegistry.indexOf(GameEngine.formList, 8);
SoundRegistry.setCellSelected(71, 8, true);
SoundRegistry.setActive(71, 1 + GameEngine.listMode, true);
GameEngine.creatureShow = true;
decrementWaitTimer();
SoundRegistry.incrementDecrement();
GameEngine.listTitle = GameEngine.findUnusedIndex(1);
GameEngine.listCategory = 1;
GameEngine.editing = false;
break;
case 2:
resetCurrentItemTimer();
decrementBusyTimer();
GameEngine.applyKeyStateDetailed(47, false, false, 0);
GameEngine.applyKeyStateDetailed(40, true, false, 0);
ScreenController.selectTownTab(3);
PetRegistry.showPending();
GameEngine.statusTimer = PetRegistry.indexOf(GameEngine.formList, 12);
SoundRegistry.setCellSelected(71, 12, true);
SoundRegistry.setActive(71, 1 + GameEngine.listMode, true);
GameEngine.creatureShow = true;
decrementWaitTimer();
SoundRegistry.incrementDecrement();
GameEngine.listTitle = GameEngine.findUnusedIndex(3);
GameEngine.listCategory = 3;
break;
case 3:
GameEngine.applyKeyStateDetailed(40, true, false, 0);
ScreenController.selectTownTab(2);
PetRegistry.showPending();
GameEngine.statusTimer = PetRegistry.indexOf(GameEngine.formList, 10);
SoundRegistry.setCellSelected(71, 10, true);
SoundRegistry.setActive(71, 1 + GameEngine.listMode, true);
GameEngine.creatureShow = true;
SoundRegistry.incrementDecrement();
GameEngine.listTitle = GameEngine.findUnusedIndex(2);
GameEngine.listCategory = 2;
break;
case 4: {
// Searches open areas for an occupied type 5 holder whose actor has props[43] below 1. Each such
// pet is remembered, so the last one seen wins, but one whose field 4 is 0 or less ends the search
// at once.
int previousArea = GameEngine.levelGems;
TreeNode root = PetRegistry.getRootNode();
int[] found = { -1, -1, -1 };
search:
for (int area = 0; area < root.childCount; area++) {
if (root.children[area].values[1] == 1) {
TreeNode areaNode = root.children[area].children[0];
for (int slot = 0; slot < areaNode.childCount; slot++) {
TreeNode slotNode = areaNode.children[slot];
for (int i = 0; i < slotNode.childCount; i++) {
if (slotNode.children[i].type == 5 && slotNode.children[i].values[1] == 1
&& GameEngine.enemyList[slotNode.children[i].children[0].values[2]].props[43] < 1) {
found[0] = area;
found[1] = slot;
found[2] = slotNode.children[i].children[0].values[1];
}
if (slotNode.children[i].type == 5 && slotNode.children[i].values[1] == 1
&& slotNode.children[i].children[0].values[4] <= 0
&& GameEngine.enemyList[slotNode.children[i].children[0].values[2]].props[43] < 1) {
found[0] = area;
found[1] = slot;
found[2] = slotNode.children[i].children[0].values[1];
break search;
}
}
}
}
}
int[] result = found;
GameEngine.layerCount = GameEngine.levelGems;
GameEngine.inCutscene = GameEngine.soundPlaying;
GameEngine.cutsceneStep = GameEngine.seasonTimer;
GameEngine.levelGems = result[0];
GameEngine.eatenGems = result[1];
int petId;
GameEngine.spawnIndex = petId = result[2];
// When no pet is found, popupPage becomes 1 and levelGems is restored.
if (petId == -1) {
GameEngine.levelGems = previousArea;
GameEngine.popupPage = 1;
break;
}
TreeNode pet;
// Sprites of every actor of this pet kind are loaded before beginLevel, which takes mode 1 or 0
// from pet field 8.
if ((pet = PetRegistry.findChildNode(GameEngine.levelGems, GameEngine.eatenGems, 0).children[0]).values[8] == 1) {
for (int i = 0; i < GameEngine.enemyList.length; i++) {
Actor sprite;
if ((sprite = GameEngine.enemyList[i]) != null && (petId < 0 || sprite.kind == petId)) {
PetRegistry.loadItemSprite(sprite.kind);
}
}
PetRegistry.beginLevel(petId, 1);
break;
}
if (pet.values[8] == 0) {
for (int i = 0; i < GameEngine.enemyList.length; i++) {
Actor sprite;
if ((sprite = GameEngine.enemyList[i]) != null && (petId < 0 || sprite.kind == petId)) {
PetRegistry.loadItemSprite(sprite.kind);
}
}
PetRegistry.beginLevel(petId, 0);
}
break;
}
case 6:
SoundRegistry.incrementDecrement();
GameEngine.soundDirty = true;
GameEngine.mapHeight = 1;
GameEngine.applyKeyStateDetailed(39, true, false, 0);
break;
case 8:
GameEngine.statsScrolled = true;
SoundRegistry.incrementDecrement();
GameEngine.applyKeyStateDetailed(33, true, false, 0);
break;
case 9: {
// findTargetSlot gives {area, slot, petId}. A negative area keeps the current place, and petId -1
// ends with popupPage 4 here and 2 in case 12.
int[] slot = GameEngine.findTargetSlot(0);
GameEngine.layerCount = GameEngine.levelGems;
GameEngine.inCutscene = GameEngine.soundPlaying;
GameEngine.cutsceneStep = GameEngine.seasonTimer;
if (slot[0] >= 0) {
GameEngine.levelGems = slot[0];
GameEngine.eatenGems = slot[1];
}
int petId;
if ((petId = slot[2]) != -1) {
GameEngine.spawnIndex = petId;
for (int i = 0; i < GameEngine.enemyList.length; i++) {
Actor sprite;
if ((sprite = GameEngine.enemyList[i]) != null && (petId < 0 || sprite.kind == petId)) {
PetRegistry.loadItemSprite(sprite.kind);
}
}
PetRegistry.beginLevel(petId, 0);
break;
}
GameEngine.editing = false;
GameEngine.popupPage = 4;
break;
}
case 11:
GameEngine.applyKeyStateDetailed(40, true, false, 0);
ScreenController.selectTownTab(4);
PetRegistry.showPending();
GameEngine.statusTimer = PetRegistry.indexOf(GameEngine.formList, 14);
SoundRegistry.setCellSelected(71, 14, true);
SoundRegistry.setActive(71, 1 + GameEngine.listMode, true);
GameEngine.creatureShow = true;
SoundRegistry.incrementDecrement();
GameEngine.listTitle = GameEngine.findUnusedIndex(4);
GameEngine.listCategory = 4;
break;
case 12: {
int[] slot = GameEngine.findTargetSlot(1);
GameEngine.layerCount = GameEngine.levelGems;
GameEngine.inCutscene = GameEngine.soundPlaying;
GameEngine.cutsceneStep = GameEngine.seasonTimer;
if (slot[0] >= 0) {
GameEngine.levelGems = slot[0];
GameEngine.eatenGems = slot[1];
}
int petId;
if ((petId = slot[2]) != -1) {
GameEngine.spawnIndex = petId;
for (int i = 0; i < GameEngine.enemyList.length; i++) {
Actor sprite;
if ((sprite = GameEngine.enemyList[i]) != null && (petId < 0 || sprite.kind == petId)) {
PetRegistry.loadItemSprite(sprite.kind);
}
}
PetRegistry.beginLevel(petId, 1);
break;
}
GameEngine.editing = false;
GameEngine.popupPage = 2;
break;
}
default:
break;
}
GameEngine.playSound(6, false);
}
break;
case 10:
// Key 10 buys the task at getTaskPrice; on success the timer and ten slots reset and field 8 of
// the last beat step becomes 1. The key state is cleared whether or not the purchase went through.
if (GameEngine.tryBuy(1, getTaskPrice(GameEngine.selectedTask), true)) {
resetCurrentItemTimer();
for (int i = 0; i < 10; i++)
SoundRegistry.resetSlot(i);
int task = GameEngine.selectedTask;
int lastStep = GameEngine.beatStates[task].length - 1;
GameEngine.beatStates[task][lastStep][8] = 1;
}
GameEngine.clearKeyState();
GameEngine.formState = -1;
return;
case 11:
// Key 11 hides 48 when keysDown[48] holds, resets the task timer and refreshes the unit buttons.
GameEngine.playSound(7, false);
if (GameEngine.keysDown[48])
GameEngine.applyKeyStateDetailed(48, false, false, 0);
resetCurrentItemTimer();
ScreenController.updateUnitButtons();
return;
default:
break;
}
}
/**
 * Page texts 624 + page and 592 + page, with the counter over 31.
 */
static void drawBackgroundLabels(int page) {
SoundRegistry.setCellText(28, 5, GameEngine.getString(page + 624));
SoundRegistry.setCellText(28, 10, GameEngine.getString(page + 592));
SoundRegistry.setCellText(28, 4, (page + 1) + "/" + 31);
}
private static int getTaskPrice(int task) {
// Task price depends on level bands, with 39 and 63 as the upper limits; while isPaused is set a
// separate set of constants for each band.
if (GameEngine.unitStates[task][1] <= 39) {
if (GameEngine.purchaseRestricted)
return GameEngine.viewBounds[60][0];
return GameEngine.viewBounds[26][0];
}
if (GameEngine.unitStates[task][1] <= 63) {
if (GameEngine.purchaseRestricted)
return GameEngine.viewBounds[61][0];
return GameEngine.viewBounds[27][0];
}
if (GameEngine.purchaseRestricted)
return GameEngine.viewBounds[62][0];
return GameEngine.viewBounds[28][0];
}
/**
 * Type 8 is the node type placeSelectedPet creates for each pet, so this holds once any pet is in
 * the tree counted from the root.
 */
private static boolean hasRequiredBuilding() {
if (TreeNode.countType(PetRegistry.getRootNode(), 8) > 0)
return true;
return false;
}
/**
 * Preloads resource "/5", reads entry resourceId and parses it into a new EffectPool, then
 * releases the resources before returning it.
 */
public static EffectPool loadCameraData(int resourceId, boolean flag) {
GameEngine.preloadResource("/5");
byte[] data = GameEngine.loadEntry(resourceId);
EffectPool helper = null;
while (helper == null) {
(helper = new EffectPool()).load(data, 0);
}
GameEngine.releaseResources();
return helper;
}
}
