// OM SDK service script handed to the OM session stand-in (stubs/); a placeholder, not the real script.
var omidSessionService = { version: "stand-in" };
