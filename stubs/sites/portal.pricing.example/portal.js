// STAND-IN script shared by the pricing portal pages (stubs/PortalStandIn.java holds the data); not part of the product.
function api(path, form) {
  var options = form ? { method: 'POST', body: new URLSearchParams(form) } : {};
  return fetch(path, options).then(function (response) {
    if (response.status === 401) { location.href = '/'; }
    if (response.status === 409) { location.href = '/accounts'; }
    return response.json();
  });
}

function element(tag, text, attributes) {
  var node = document.createElement(tag);
  if (text) { node.textContent = text; }
  Object.keys(attributes || {}).forEach(function (name) { node.setAttribute(name, attributes[name]); });
  return node;
}

// The confirmation popup: OK runs the action, Cancel closes it.
function confirmPopup(text, onOk) {
  var box = element('div', null, { 'class': 'popup' });
  var ok = element('button', 'OK'), cancel = element('button', 'Cancel');
  ok.onclick = function () { box.remove(); onOk(); };
  cancel.onclick = function () { box.remove(); };
  box.append(element('p', text), ok, cancel);
  document.body.appendChild(box);
}

// Fills select#productGroupDrp with the account's product groups; Go loads the chosen one.
function productGroupPicker(load) {
  var select = document.getElementById('productGroupDrp');
  api('/api/groups').then(function (groups) {
    groups.forEach(function (name) { select.appendChild(element('option', name)); });
  });
  document.getElementById('go').onclick = function () {
    api('/api/group?name=' + encodeURIComponent(select.value)).then(load);
  };
}
