// The game's code pack (gmc): the scripts the app calls through window.game.
window.game = {scripts: {}};
