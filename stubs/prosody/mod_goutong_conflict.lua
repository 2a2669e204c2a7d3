-- Stand-in for the app's XMPP server (the app's own can't be had): a prosody module.
-- When a new login takes a session's resource, prosody closes the old session with
-- <stream:error><conflict/><text>..</text></stream:error>. The app's Smack 3.2.1 names a stream
-- error by its last child element, so it would read "text" and never see the conflict that logs
-- the user out; this drops the text from that error, leaving <conflict/> alone.
module:hook("pre-session-close", function (event)
	local reason = event.reason;
	if type(reason) == "table" and reason.condition == "conflict" then
		event.reason = { condition = "conflict" };
	end
end);
