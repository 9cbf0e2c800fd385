exports.open = function (text) {
	var win = Ti.UI.createWindow({ backgroundColor: 'white' });
	win.add(Ti.UI.createLabel({ text: text }));
	win.open();
};
