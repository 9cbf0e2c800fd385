var main = require('ui/main');
main.open('Hello from an encrypted app.js');
