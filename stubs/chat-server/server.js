// Stand-in for the app's chat server: a socket.io server on PORT (3003) that knows each user's
// socket from `login` and passes the call events on between caller A and callee B.
const { Server } = require('socket.io');

const io = new Server(Number(process.env.PORT) || 3003);
const sockets = new Map();

io.on('connection', (socket) => {
  // onAny: socket.on drops an event if its socket disconnects right after, as the app's does
  socket.onAny((event, data, ack) => {
    if (event === 'login') {
      sockets.set(data.id, socket.id);
      if (ack) ack(socket.id);
    } else if (event === '_connected' || event === 'statusAnswer') {
      io.to(data.socketIdA).emit(event, data);
    } else if (['cancelCall', 'timeoutCalling', 'hideModalReceiveCall'].includes(event)) {
      io.to(sockets.get(data.userIdB)).emit(event, data);
    }
  });
});
