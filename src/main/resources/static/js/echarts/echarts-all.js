// ECharts for the pages that link js/echarts/echarts-all.js: the library of the org.webjars.npm:echarts webjar,
// written into the page here so that the page's next scripts find it loaded.
document.write('<script src="webjars/echarts/5.3.1/dist/echarts.min.js"><\/script>');
