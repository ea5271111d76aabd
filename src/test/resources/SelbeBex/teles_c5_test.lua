local function child(t, name)
	for i = 1, #t do
		if type(t[i]) == "table" and t[i][0] == name then return t[i][1] end
	end
end

function pal.attach(association, transaction, parameters)
	pal.result(association, transaction, "SUCCESS")
end

function pal.fetch(association, transaction, parameters)
	teles_c5.request(transaction, { url = child(parameters, "url"), user = "alice", password = "s3cret",
			headers = { Accept = "text/plain" }, alt = { child(parameters, "alt") } },
		function(association, transaction, status, headers, body, err)
			pal.result(association, transaction, status == 200 and "SUCCESS" or "ERROR", {
				{ [0] = "status", status }, { [0] = "body", body }, { [0] = "error", err },
				{ [0] = "test", headers["x-test"] }, { [0] = "alt", headers["x-pal-altserver"] },
				{ [0] = "basic", headers["x-pal-basicauthsent"] } })
		end)
end
