// Opens every failed or errored result so its report shows on load.
document.querySelectorAll("details.failed, details.error").forEach(function (d) { d.open = true; });
