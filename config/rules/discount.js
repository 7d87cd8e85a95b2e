// Entry points of the sample rule service "Pricing" (config/rules/discount.server). Each is
// called with the rules engine (rules.RulesEngineIntf) over the process attributes.
function computeDiscount(engine) {
  var amount = engine.getProcessAttributeFloat("amount");
  engine.setProcessAttribute("discount", "Integer", amount >= 1000 ? "10" : "0");
}

function requireApproval(engine) {
  if (engine.getProcessAttributeFloat("amount") >= 5000)
    engine.setProcessAttribute("approver", "String", "manager");
}
