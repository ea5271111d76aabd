-- the text and the element of the first child element "name" of t
local function child(t, name)
	for i = 1, #t do
		if type(t[i]) == "table" and t[i][0] == name then return t[i][1], t[i] end
	end
end

function pal.attach(association, transaction, parameters)
	pal.progress(association, transaction, "CONNECTING")
	local ok = child(association, "username") == "alice" and child(association, "application_id")
	pal.result(association, transaction, ok and "SUCCESS" or "USER_AUTHENTICATION_FAILED")
end

function pal.echo(association, transaction, parameters)
	pal.progress(association, transaction, "WORKING")
	local _, user = child(association, "username")
	user[1] = child(parameters, "name")
	pal.result(association, transaction, "SUCCESS",
		{ { [0] = "saved", pal.makePersistent(association, "username") }, { [0] = "name", user[1] } })
end

function pal.persist(association, transaction, parameters)
	pal.result(association, transaction, "SUCCESS", { { [0] = "saved", pal.makePersistent(association, (child(parameters, "path"))) } })
end

function pal.delay(association, transaction, parameters)
	pal.delayRequestsAfter(association, transaction, 1)
	pal.result(association, transaction, "SUCCESS")
end

function pal.wait(association, transaction, parameters)
	teles_c5.timer(transaction, tonumber((child(parameters, "ms"))))
end

function pal.on_timer(association, transaction, parameters)
	pal.result(association, transaction, "SUCCESS", "<timer/>")
end

function pal.on_cancel(association, transaction, parameters)
	teles_c5.timer(transaction, 0)
	pal.result(association, transaction, "CANCELLED")
end

function pal.detach(association, transaction, parameters)
	pal.info("detach", transaction.ID)
end
