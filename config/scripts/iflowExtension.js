// Script functions of the workflow server (TWFServerJSExtCmdsFile), loaded once into the shared
// scope. Each works on the process (procId) and activity (activityId) of the script that calls
// it, through the JS extension class __JSExtensionInterfaceObj (TWFServerJSExtCmdsClasses) and
// the server's script extension, looked up in the RMI registry on first use.
// The plan calls (startProcessDefinition, addActivityDefinition, addArrowDefinition,
// addProcessDataSet, addActivityDataSet, endProcessDefinition) are on scriptExtension().

var scriptExtensionName = null;

function scriptExtension() {
    if (scriptExtensionName == null)
        scriptExtensionName = __JSExtensionInterfaceObj.initForRmi("TWFScriptExtension");
    return __JSExtensionInterfaceObj;
}

function pid() { return "" + procId; }
function aid() { return "" + activityId; }
function str(value) { return value == null ? null : String(value); }

function getProcessAttribute(name) { return str(scriptExtension().getProcessAttribute(pid(), name)); }
function setProcessAttribute(name, type, value) { return scriptExtension().setProcessAttribute(pid(), name, type, "" + value); }
function getProcessAttributeType(name) { return scriptExtension().getProcessAttributeType(pid(), name); }
function getOwners() { return str(scriptExtension().getOwners(pid())); }
function setOwners(users) { return scriptExtension().setOwners(pid(), users); }
function getProcessOwners() { return str(scriptExtension().getProcessOwners(pid())); }
function setProcessOwners(users) { return scriptExtension().setProcessOwners(pid(), users); }
function getInitiator() { return str(scriptExtension().getInitiator(pid())); }
function getProcessInitiator() { return str(scriptExtension().getProcessInitiator(pid())); }
function getMembers(role) { return str(scriptExtension().getMembers(pid(), role)); }
function getGroupMembers(group) { return str(scriptExtension().getGroupMembers(pid(), group)); }
function getActivityAssignees() { return str(scriptExtension().getActivityAssignees(pid(), aid())); }
function setActivityAssignees(users) { return scriptExtension().setActivityAssignees(pid(), aid(), users); }
function getActor() { return str(scriptExtension().getActor(pid())); }
function getActivityActor() { return str(scriptExtension().getActivityActor(pid(), aid())); }
function getActivityName() { return str(scriptExtension().getActivityName(pid(), aid())); }
function getChoices() { return scriptExtension().getChoices(pid(), aid()); }
function getProcessPriority() { return scriptExtension().getProcessPriority(pid()); }
function setProcessPriority(priority) { return scriptExtension().setProcessPriority(pid(), priority); }
function getProcessTitle() { return str(scriptExtension().getProcessTitle(pid())); }
function setProcessTitle(title) { return scriptExtension().setProcessTitle(pid(), title); }
function getProcessName() { return str(scriptExtension().getProcessName(pid())); }
function setProcessName(name) { return scriptExtension().setProcessName(pid(), name); }
function getProcessDescription() { return str(scriptExtension().getProcessDescription(pid())); }
function setProcessDescription(text) { return scriptExtension().setProcessDescription(pid(), text); }
function getAttachment(name) { return str(scriptExtension().getAttachment(pid(), name)); }
function getAllAttachmentNames() { return scriptExtension().getAllAttachmentNames(pid()); }
function addAttachment(name, path) { return scriptExtension().addAttachment(pid(), name, path); }
function deleteAttachment(name) { return scriptExtension().deleteAttachment(pid(), name); }
function sendEmail(to, from, cc, bcc, subject, body) { return scriptExtension().sendEmail(to, from, cc, bcc, subject, body); }
