// Helpers that form field scripts call (number, percent, special formats, simple
// calculations, range checks), in their plain form. They read and set event.value and event.rc.
function AFMakeNumber(v) {
	if (typeof v == "number") return v;
	if (v == null) return null;
	var s = String(v).replace(/\s/g, "");
	if (!/^[+-]?(\d+([.,]\d*)?|[.,]\d+)$/.test(s)) return null;
	return Number(s.replace(",", "."));
}
function AFFormatNumber(v, nDec, sepStyle) {
	var p = Math.abs(v).toFixed(nDec).split(".");
	var group = sepStyle == 0 ? "," : sepStyle == 2 ? "." : "";
	var ip = group ? p[0].replace(/\B(?=(\d{3})+(?!\d))/g, group) : p[0];
	return ip + (nDec > 0 ? (sepStyle >= 2 ? "," : ".") + p[1] : "");
}
function AFNumber_Format(nDec, sepStyle, negStyle, currStyle, strCurrency, bCurrencyPrepend) {
	var v = AFMakeNumber(event.value);
	if (v == null) { event.value = ""; return; }
	var s = AFFormatNumber(v, nDec, sepStyle);
	if (strCurrency) s = bCurrencyPrepend ? strCurrency + s : s + strCurrency;
	if (v < 0) s = negStyle == 2 || negStyle == 3 ? "(" + s + ")" : "-" + s;
	event.value = s;
}
function AFNumber_Keystroke(nDec, sepStyle) {
	var v = String(event.value);
	if (event.willCommit) event.rc = v == "" || AFMakeNumber(v) != null;
	else event.rc = /^[-+0-9.,\s]*$/.test(v);
}
function AFPercent_Format(nDec, sepStyle) {
	var v = AFMakeNumber(event.value);
	event.value = v == null ? "" : (v < 0 ? "-" : "") + AFFormatNumber(v * 100, nDec, sepStyle) + "%";
}
function AFPercent_Keystroke(nDec, sepStyle) {
	AFNumber_Keystroke(nDec, sepStyle);
}
function AFSimple_Calculate(cFunction, cFields) {
	var names = typeof cFields == "string" ? cFields.split(",") : cFields;
	var r = cFunction == "PRD" ? 1 : 0, n = 0;
	for (var i = 0; i < names.length; i++) {
		var f = getField(String(names[i]).replace(/^\s+|\s+$/g, ""));
		if (f == null) continue;
		var v = AFMakeNumber(f.value);
		if (v == null) v = 0;
		if (cFunction == "PRD") r *= v;
		else if (cFunction == "MIN") r = n == 0 ? v : Math.min(r, v);
		else if (cFunction == "MAX") r = n == 0 ? v : Math.max(r, v);
		else r += v;
		n++;
	}
	if (cFunction == "AVG") r = n > 0 ? r / n : 0;
	event.value = r;
}
function AFRange_Validate(bGreaterThan, nGreaterThan, bLessThan, nLessThan) {
	var v = AFMakeNumber(event.value);
	if (v == null) return;
	if ((bGreaterThan && v < nGreaterThan) || (bLessThan && v > nLessThan)) {
		app.alert("The value must be in range");
		event.rc = false;
	}
}
function AFSpecial_Format(psf) {
	var d = String(event.value).replace(/\D/g, "");
	var masks = ["99999", "99999-9999", "(999) 999-9999", "999-99-9999"];
	var m = masks[psf], s = "", j = 0;
	if (m == null) return;
	for (var i = 0; i < m.length && j < d.length; i++) s += m.charAt(i) == "9" ? d.charAt(j++) : m.charAt(i);
	event.value = s;
}
