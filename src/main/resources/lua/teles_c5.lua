-- PAL driver for the PBX's REST interface (library teles_c5).
-- Every PAL method is one request: POST <serverUri>/pal/<method> with the transaction's
-- parameters as XML. The PBX answers with the result code in the header X-PAL-Result and the
-- result's elements as the body (a refusal: its code as the body); both become the transaction's
-- result document.

local function value(t, name)
	for i = 1, #t do
		local c = t[i]
		if type(c) == "table" and c[0] == name then
			return c[1] or "", c
		end
	end
	return ""
end

local function escape(s)
	return (tostring(s):gsub("&", "&amp;"):gsub("<", "&lt;"):gsub(">", "&gt;"))
end

local function encode(t)
	local out = {}
	for i = 1, #t do
		local c = t[i]
		if type(c) == "table" then
			out[#out + 1] = "<" .. c[0] .. ">" .. encode(c) .. "</" .. c[0] .. ">"
		else
			out[#out + 1] = escape(c)
		end
	end
	return table.concat(out)
end

local function failure(status, headers, body, err)
	if headers["x-pal-result"] then
		return headers["x-pal-result"]
	elseif status == 401 or err:find("AUTHENTICATION") then
		return "USER_AUTHENTICATION_FAILED"
	elseif body ~= "" then
		return body
	elseif status == 0 then
		return "CONNECTION_ERROR"
	end
	return err
end

-- done(association, transaction, result, body) takes the answer; pal.result by default
local function send(association, transaction, parameters, done)
	local method = transaction.method
	if method == "setOAuthToken" then
		local _, token = value(association, "accessToken")
		if token then
			token[1] = value(parameters, "accessToken")
		end
	end
	local request = {
		url = value(association, "serverUri") .. "/pal/" .. method,
		method = "POST",
		headers = {
			["Content-Type"] = "application/xml; charset=utf-8",
			["X-C5-Application"] = value(association, "application_id"),
		},
		body = encode(parameters),
	}
	local token = value(association, "accessToken")
	if token ~= "" then
		request.headers["Authorization"] = "Bearer " .. token
	else
		request.user = value(association, "username")
		request.password = value(association, "password")
	end
	done = done or pal.result
	teles_c5.request(transaction, request, function(a, t, status, headers, body, err)
		if err then
			done(a, t, failure(status, headers, body, err))
		else
			done(a, t, headers["x-pal-result"] or "SUCCESS", body)
		end
	end)
	return 0
end

-- The GSM-call monitor stays open: the PBX is asked again each second, and each change of the
-- calls goes out as progress; a failure or stopMonitorGSMCalls ends it.
local gsmMonitors = {}

local function gsmCalls(association, transaction, result, body)
	if not gsmMonitors[transaction] then
		return
	elseif result ~= "SUCCESS" then
		gsmMonitors[transaction] = nil
		return pal.result(association, transaction, result, body)
	elseif gsmMonitors[transaction] ~= body then
		gsmMonitors[transaction] = body
		pal.progress(association, transaction, result, body)
	end
	teles_c5.timer(transaction, 1000)
end

function pal.monitorGSMCalls(association, transaction, parameters)
	gsmMonitors[transaction] = true
	return send(association, transaction, parameters, gsmCalls)
end

function pal.stopMonitorGSMCalls(association, transaction, parameters)
	for t in pairs(gsmMonitors) do
		if t.ID == value(parameters, "transId") then
			gsmMonitors[t] = nil
			pal.result(association, t, "CANCELLED")
			-- lets the association drop it
			teles_c5.timer(t, 1)
		end
	end
	return send(association, transaction, parameters)
end

function pal.configureLogging(association, transaction, parameters)
	pal.log_reload(value(parameters, "propertiesFile"))
	pal.result(association, transaction, "SUCCESS")
end

function pal.on_cancel(association, transaction, parameters)
	gsmMonitors[transaction] = nil
	teles_c5.timer(transaction, 0)
	pal.result(association, transaction, "CANCELLED")
end

function pal.on_timer(association, transaction, parameters)
	if gsmMonitors[transaction] then
		send(association, transaction, parameters, gsmCalls)
	end
end

-- VoIP-stack requests go to the SIP stack (library pjsip) where there is one
local function route(association, transaction, parameters)
	if pjsip and value(parameters, "stack") == "VOIP" then
		return pjsip.invoke(transaction, parameters)
	end
	return send(association, transaction, parameters)
end

-- every other method goes to the PBX
setmetatable(pal, { __index = function(_, method) return route end })
